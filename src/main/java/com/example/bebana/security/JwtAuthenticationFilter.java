/*
 * Fills the security context from a Bearer token and never writes a response, so refusing
 * unauthenticated requests is left to later filters.
 */
package com.example.bebana.security;

import com.auth0.jwt.exceptions.JWTVerificationException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A verified Bearer JWT authenticates the request with a Principal of the token's subject; without
 * one, or with a bad one, the request goes on unauthenticated.
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {
    /**
     * Built from the constructor's secret rather than JwtUtil.SECRET, so tokens from
     * JwtUtil.generate pass only when the two secrets match.
     */
    private final JwtUtil jwtUtil;

    public JwtAuthenticationFilter(String secret) {
        this.jwtUtil = new JwtUtil(secret);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // The prefix check is case-sensitive and includes the space; substring(7) then drops those
        // seven characters, so "Bearer a.b.c" yields "a.b.c".
        if (header != null && header.startsWith("Bearer ")) {
            try {
                String email = jwtUtil.verifyToken(header.substring(7)).getSubject();
                // The three-argument constructor marks it authenticated; with no authorities,
                // role-based rules cannot match this caller.
                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(new Principal(email), null, List.of()));
            } catch (JWTVerificationException e) {
                // left unauthenticated
            }
        }
        chain.doFilter(request, response);
    }
}
