/*
 * Response body wrapping a signed token, returned by sign-in and by registration.
 */
package com.example.bebana.model;

public class JwtResponse {
    public String jwt;

    public JwtResponse(String jwt) {
        this.jwt = jwt;
    }
}
