/*
 * Stand-in for Google's sign-in service, so that /auth/idtoken runs where Google can't be reached.
 * It is not Google: at start it makes its own RSA key and self-signed certificate with the JDK's
 * keytool, serves that certificate at /oauth2/v1/certs as {"<key id>": "<PEM>"}, and at
 * /token?email=...&aud=... issues an ID token for that email and audience, signed RS256 with the key;
 * the email is marked verified unless the query adds verified=false.
 * JDK only: java stubs/GoogleSignInStub.java [port]   (default 9000)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class GoogleSignInStub {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        Path store = Files.createTempDirectory("stub").resolve("key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Google sign-in stand-in",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        PrivateKey key = (PrivateKey) keyStore.getKey("stub", PASSWORD);
        Certificate certificate = keyStore.getCertificate("stub");
        String kid = Integer.toHexString(certificate.hashCode());
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        String certs = "{\"" + kid + "\": \"" + pem.replace("\n", "\\n") + "\"}";

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth2/v1/certs", exchange -> send(exchange, certs));
        // Google has no such route and issues ID tokens only after a user signs in; here any email
        // and audience in the query get a signed token.
        server.createContext("/token", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String email = json(query.get("email"));
            long now = System.currentTimeMillis() / 1000;
            String header = "{\"alg\":\"RS256\",\"kid\":\"" + kid + "\",\"typ\":\"JWT\"}";
            // The sub claim is derived from the email's hash, whereas Google's sub is a stable
            // account id not derived from the email.
            String payload = String.format("{\"iss\":\"https://accounts.google.com\",\"aud\":\"%s\",\"sub\":\"%s\","
                    + "\"email\":\"%s\",\"email_verified\":%b,\"iat\":%d,\"exp\":%d}", json(query.get("aud")),
                    Integer.toUnsignedString(email.hashCode()), email, !"false".equals(query.get("verified")),
                    now, now + 3600);
            String signed = base64(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + base64(payload.getBytes(StandardCharsets.UTF_8));
            try {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(key);
                signature.update(signed.getBytes(StandardCharsets.UTF_8));
                send(exchange, signed + "." + base64(signature.sign()));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
        server.start();
        System.out.println("Google sign-in stand-in on http://localhost:" + port);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
