/*
 * Body of /auth/validate, reporting whether the presented JWT passed verification.
 */
package com.example.bebana.model;

public class TokenValidationResponse {
    public boolean valid;

    public TokenValidationResponse(boolean valid) {
        this.valid = valid;
    }
}
