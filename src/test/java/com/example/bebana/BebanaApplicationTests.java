/*
 * Boots the whole application behind MockMvc and drives its HTTP endpoints, with the Google
 * sign-in stub running as a separate JVM on port 9000 from before the first test until after the
 * last. Registration tokens come from JwtUtil.generate and Google ID tokens from the stub's /token
 * route. Nothing here resets the database between tests, so most tests use their own email.
 */
package com.example.bebana;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.example.bebana.model.Role;
import com.example.bebana.repo.UserRepository;
import com.example.bebana.security.JwtUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Points google.certs-url at the stub, whose certificate matches the key that signs its ID tokens.
 */
@SpringBootTest(properties = "google.certs-url=http://localhost:9000/oauth2/v1/certs")
@AutoConfigureMockMvc
class BebanaApplicationTests {
    /**
     * Expected both as client_id in the login redirect and as the only ID-token audience accepted.
     */
    private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    private static Process stub;

    @Autowired
    MockMvc mvc;
    @Autowired
    UserRepository userRepository;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeAll
    static void startStub() throws Exception {
        // The stub runs in the JDK's source-file mode from a path relative to the working
        // directory, so tests must start from the project root.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GoogleSignInStub.java", "9000")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub writes a line to standard output; its start-up message comes only
        // after the server is listening.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    private ResultActions register(String jwt, String role) throws Exception {
        // The role goes into the JSON verbatim, so tests can send "driver" or "DRIVER".
        return mvc.perform(post("/user/register").header("Authorization", "Bearer " + jwt)
                .contentType(MediaType.APPLICATION_JSON).content("{\"role\":\"" + role + "\",\"phone\":\"0700\"}"));
    }

    private static List<String> roles(ResultActions result) throws Exception {
        String body = result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The regex pulls the jwt field out of the body, e.g. {"jwt":"a.b.c"} gives a.b.c; decode
        // skips the signature check, and a missing roles claim gives null.
        return JWT.decode(body.replaceAll(".*\"jwt\":\"([^\"]+)\".*", "$1")).getClaim("roles").asList(String.class);
    }

    private ResultActions exchange(String email, String audience) throws Exception {
        String idToken;
        // Email and audience go into the URL unencoded, so an audience ending in "&verified=false"
        // adds a third query parameter.
        try (var in = new URL("http://localhost:9000/token?email=" + email + "&aud=" + audience).openStream()) {
            idToken = new String(in.readAllBytes());
        }
        return mvc.perform(post("/auth/idtoken").param("idToken", idToken));
    }

    @Test
    void healthAnswersWithoutToken() throws Exception {
        mvc.perform(get("/health")).andExpect(status().isOk()).andExpect(content().string("OK"));
    }

    @Test
    void loginRedirectsToGoogleConsent() throws Exception {
        mvc.perform(get("/auth/login")).andExpect(status().isFound()).andExpect(redirectedUrl(
                "https://accounts.google.com/o/oauth2/v2/auth?client_id=" + CLIENT_ID
                        + "&redirect_uri=http://localhost:8080/oauth2/callback&response_type=code"
                        + "&scope=openid email profile&access_type=offline&prompt=consent"));
    }

    @Test
    void validateAcceptsOnlyTokensThisServiceSigned() throws Exception {
        String own = JwtUtil.generate("val@example.com", Set.of(Role.RIDER));
        // Both tokens name the same subject; only own comes from JwtUtil.generate and carries a
        // roles claim.
        String forged = JWT.create().withSubject("val@example.com").sign(Algorithm.HMAC256("YOUR_JWT_SECRET"));
        mvc.perform(get("/auth/validate").header("Authorization", "Bearer " + own))
                .andExpect(content().json("{\"valid\":true}"));
        mvc.perform(get("/auth/validate").header("Authorization", "Bearer " + forged))
                .andExpect(content().json("{\"valid\":false}"));
    }

    @Test
    void registerCreatesDriverWithProfile() throws Exception {
        // The starting token has no roles claim, so DRIVER in the reply comes from the
        // registration.
        assertThat(roles(register(JwtUtil.generate("new@example.com", null), "driver"))).containsExactly("DRIVER");
        assertThat(driverProfiles("new@example.com")).isEqualTo(1);
    }

    @Test
    void registerMergesRolesAndKeepsOneDriverProfile() throws Exception {
        String jwt = JwtUtil.generate("both@example.com", null);
        register(jwt, "rider");
        register(jwt, "driver");
        // The third call repeats the driver role in upper case; roles accumulate and the profile
        // count must stay at one.
        assertThat(roles(register(jwt, "DRIVER"))).containsExactlyInAnyOrder("RIDER", "DRIVER");
        assertThat(driverProfiles("both@example.com")).isEqualTo(1);
    }

    @Test
    void registerRefusesAdminAndCallersWithoutValidToken() throws Exception {
        // Admin is refused even with a valid token; a malformed token and a missing header also
        // get 403.
        register(JwtUtil.generate("admin@example.com", null), "admin")
                .andExpect(status().isForbidden()).andExpect(content().string("Role cannot be self-assigned"));
        register("not.a.token", "rider").andExpect(status().isForbidden());
        mvc.perform(post("/user/register").contentType(MediaType.APPLICATION_JSON).content("{\"role\":\"rider\"}"))
                .andExpect(status().isForbidden());
    }

    @Test
    void idTokenOfRegisteredUserGivesJwtWithRoles() throws Exception {
        register(JwtUtil.generate("google@example.com", null), "rider");
        assertThat(roles(exchange("google@example.com", CLIENT_ID))).containsExactly("RIDER");
    }

    @Test
    void idTokenOfUnknownEmailGivesJwtWithoutRolesAndNoUser() throws Exception {
        // An unknown email still gets a JWT, but without roles and without creating a user.
        assertThat(roles(exchange("stranger@example.com", CLIENT_ID))).isNull();
        assertThat(userRepository.findByEmail("stranger@example.com")).isEmpty();
    }

    @Test
    void idTokenForAnotherAudienceOrUnverifiedEmailIsRejected() throws Exception {
        // A wrong audience and an unverified email both give 404.
        exchange("google@example.com", "another-client").andExpect(status().isNotFound())
                .andExpect(content().string("Invalid Google ID token"));
        exchange("google@example.com", CLIENT_ID + "&verified=false").andExpect(status().isNotFound());
    }

    private int driverProfiles(String email) {
        // Counts profile rows in SQL, joining driver_profile.user_id to users.id.
        return jdbc.queryForObject("select count(*) from driver_profile d join users u on d.user_id = u.id"
                + " where u.email = ?", Integer.class, email);
    }
}
