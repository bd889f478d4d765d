/*
 * Spring Data repository for users; findByEmail is derived from its name and returns empty when no
 * user matches.
 */
package com.example.bebana.repo;

import com.example.bebana.model.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {
    Optional<User> findByEmail(String email);
}
