/*
 * Registers the authenticated caller for a role and returns a fresh JWT that reflects it. The
 * caller's email comes from the security principal, not from the request body. An existing user
 * gains the role if not already held, while a new user is created with it. Choosing DRIVER also
 * attaches a driver profile when none exists, and the user is saved before the token is built so
 * the token's roles match what was stored.
 */
package com.example.bebana.controller;

import com.example.bebana.dto.RegistrationRequest;
import com.example.bebana.model.DriverProfile;
import com.example.bebana.model.JwtResponse;
import com.example.bebana.model.Role;
import com.example.bebana.model.User;
import com.example.bebana.repo.UserRepository;
import com.example.bebana.security.JwtUtil;
import com.example.bebana.security.Principal;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user")
public class UserController {
    private final UserRepository userRepository;

    public UserController(UserRepository repo) {
        this.userRepository = repo;
    }

    @PostMapping("/register")
    public ResponseEntity<?> save(@RequestBody RegistrationRequest request, @AuthenticationPrincipal Principal principal) {
        // Matching is case-insensitive through toUpperCase; an unknown name makes valueOf throw
        // IllegalArgumentException, and a missing role causes a NullPointerException, so nothing
        // is saved.
        Role parsedRole = Role.valueOf(request.role.toUpperCase());
        // ADMIN can't be requested through this endpoint; the 403 response carries a plain-text
        // body.
        if (parsedRole == Role.ADMIN) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body("Role cannot be self-assigned");
        }

        String email = principal.getEmail();

        User user = userRepository.findByEmail(email)
                .map(existing -> {
                    // The contains check keeps a repeated registration for the same role from
                    // adding it twice.
                    if (!existing.getRoles().contains(parsedRole)) {
                        existing.getRoles().add(parsedRole);
                    }
                            if (parsedRole == Role.DRIVER) {
                        DriverProfile driverProfile = existing.getDriverProfile();
                        // An existing profile is kept unchanged; otherwise both fields get the
                        // same fixed value and the profile is linked back to the user on both
                        // sides.
                        if (driverProfile == null) {
                            DriverProfile newProfile = new DriverProfile();
                            newProfile.setLicenseNumber("KBT 490");
                            newProfile.setCarPlate("KBT 490");
                            newProfile.setUser(existing);
                            existing.setDriverProfile(newProfile);
                        }
                    }
                    return existing;
                })
                .orElseGet(() -> {
                    User newUser = User.builder()
                            .email(email)
                            .role(parsedRole)
                            .build();

                    if (parsedRole == Role.DRIVER) {
                        DriverProfile newProfile = new DriverProfile();
                        newProfile.setLicenseNumber("KBT 490");
                        newProfile.setCarPlate("KBT 490");
                        newProfile.setUser(newUser);
                        newUser.setDriverProfile(newProfile);
                    }
                    return newUser;
                });

        User savedUser = userRepository.save(user);

        String jwt = JwtUtil.generate(savedUser.getEmail(), savedUser.getRoles());
        return ResponseEntity.ok(new JwtResponse(jwt));
    }
}
