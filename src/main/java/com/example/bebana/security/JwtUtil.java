/*
 * Signs and verifies HMAC256 tokens: static generate always signs with SECRET, read once at class
 * load, while each instance verifies with its constructor's secret, so the two agree only when
 * that secret equals SECRET.
 */
package com.example.bebana.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.example.bebana.model.Role;

import java.util.Set;

/**
 * Issues HMAC256 tokens whose subject is the email and whose "roles" claim holds the role names.
 * The secret is the JWT_SECRET environment variable (default "YOUR_JWT_SECRET"); generate signs
 * with it and AuthController and SecurityConfig verify with it.
 */
public class JwtUtil {
    public static final String SECRET = System.getenv().getOrDefault("JWT_SECRET", "YOUR_JWT_SECRET");
    private final JWTVerifier verifier;

    public JwtUtil(String secret) {
        this.verifier = JWT.require(Algorithm.HMAC256(secret)).build();
    }

    public static String generate(String email, Set<Role> roles) {
        JWTCreator.Builder builder = JWT.create().withSubject(email);
        // With null roles the token carries no roles claim at all, so readers get null; an empty
        // set writes an empty array.
        if (roles != null) {
            // Role::name gives the enum constant names, so Set.of(Role.RIDER) becomes ["RIDER"].
            builder.withClaim("roles", roles.stream().map(Role::name).toList());
        }
        return builder.sign(Algorithm.HMAC256(SECRET));
    }

    /**
     * Throws JWTVerificationException for a malformed token or one not signed with this secret.
     */
    public DecodedJWT verifyToken(String token) {
        return verifier.verify(token);
    }
}
