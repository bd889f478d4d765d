/*
 * Stores a driver's licence number and car plate; as owner of the one-to-one link, its user column
 * holds the user's key.
 */
package com.example.bebana.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;

import lombok.Setter;

/**
 * Saved together with its user, which holds the cascade.
 */
@Entity
@Setter
public class DriverProfile {
    @Id
    @GeneratedValue
    private Long id;

    private String licenseNumber;
    private String carPlate;

    @OneToOne
    private User user;
}
