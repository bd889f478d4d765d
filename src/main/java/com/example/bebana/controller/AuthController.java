/*
 * Handles Google sign-in and the service's own JWTs under /auth. The login endpoint sends the
 * browser to Google's consent page. A Google ID token posted to /idtoken is verified against the
 * client id and Google's certificates, then exchanged for a JWT carrying the roles stored for that
 * email. The /validate endpoint reports whether a previously issued JWT verifies, as a flag rather
 * than an error status.
 */
package com.example.bebana.controller;

import com.example.bebana.model.JwtResponse;
import com.example.bebana.model.TokenValidationResponse;
import com.example.bebana.model.User;
import com.example.bebana.repo.UserRepository;
import com.example.bebana.security.JwtUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/auth")
public class AuthController {
    private final UserRepository userRepository;

    public AuthController(UserRepository userRepository) {
        this.userRepository = userRepository;
    }
    /**
     * Used both as client_id in the redirect and as the only accepted audience when verifying ID
     * tokens.
     */
    private String clientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    private String redirectUri = "http://localhost:8080/oauth2/callback";
    /**
     * Shares JwtUtil.SECRET with the filter in SecurityConfig, so /validate and the per-request
     * checks use the same key.
     */
    private String jwtSecret = JwtUtil.SECRET;
    /**
     * Google certificate endpoint, which the google.certs-url property can override.
     */
    @Value("${google.certs-url:https://www.googleapis.com/oauth2/v1/certs}")
    private String certsUrl;
    @GetMapping("/login")
    public void login(HttpServletResponse response) throws IOException {
        System.out.println("Google clientId +++++++++++++++++++++++++++++++++++++++= " + clientId);
        // Setting access_type=offline together with prompt=consent asks Google to issue a refresh
        // token on every sign-in.
        String url = UriComponentsBuilder.fromUriString("https://accounts.google.com/o/oauth2/v2/auth")
                .queryParam("client_id", clientId)
                .queryParam("redirect_uri", redirectUri)
                .queryParam("response_type", "code")
                .queryParam("scope", "openid email profile")
                .queryParam("access_type", "offline")
                .queryParam("prompt", "consent")
                .build().toUriString();
        response.sendRedirect(url);
    }

    @PostMapping("/idtoken")
    public ResponseEntity<?> exchangeIdTokenforJwt(@RequestParam("idToken") String idToken ) throws Exception {
        // A new verifier is built for each request; verify returns null when the signature,
        // audience, issuer or expiry checks fail.
        GoogleIdTokenVerifier verifier = new GoogleIdTokenVerifier.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance())
                .setAudience(Collections.singletonList(clientId))
                .setPublicCertsEncodedUrl(certsUrl)
                .build();

        GoogleIdToken idTokenObj = verifier.verify(idToken);
        // A rejected Google token, or one whose email Google has not verified, gets a 404 with a
        // plain-text body, not a JwtResponse.
        if(idTokenObj == null || !Boolean.TRUE.equals(idTokenObj.getPayload().getEmailVerified())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Invalid Google ID token");
        }

        GoogleIdToken.Payload payload = idTokenObj.getPayload();
        String email = payload.getEmail();

        // Unknown emails still receive a token, generated with null roles, so the caller holds a
        // JWT before any user row exists.
        Optional<User> existingUser = userRepository.findByEmail(email);
        if (existingUser.isEmpty()) {
            String jwt = JwtUtil.generate(email, null);
            return ResponseEntity.ok(new JwtResponse(jwt));
        }

        User user = existingUser.get();
        // Stored roles are embedded when the token is issued, so roles added later appear only in
        // a newly issued token.
        String jwt = JwtUtil.generate(email, user.getRoles());
        return ResponseEntity.ok(new JwtResponse(jwt));
    }

    @GetMapping("/validate")
    public TokenValidationResponse validateToken(@RequestHeader("Authorization") String authHeader) {
        try {
            // replace strips every occurrence of 'Bearer ', not just a leading prefix; a header
            // lacking it is used as the token unchanged.
            String token = authHeader.replace("Bearer ", "");
            JwtUtil jwtUtil = new JwtUtil(jwtSecret);
            jwtUtil.verifyToken(token); // Throws exception if invalid
            return new TokenValidationResponse(true);
        } catch (Exception e) {
            return new TokenValidationResponse(false);
        }
    }
}
