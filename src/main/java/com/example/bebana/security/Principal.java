/*
 * Holds the email from a verified token's subject; it is final and set only by the constructor.
 */
package com.example.bebana.security;

/**
 * The authenticated caller that JwtAuthenticationFilter puts in the security context.
 */
public class Principal {
    private final String email;

    public Principal(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
