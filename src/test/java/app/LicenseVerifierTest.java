/*
 * Tests LicenseVerifier over HTTPS on loopback port 8443. One test starts stubs/LicenseServer.java
 * as a child JVM, whose refusal must show a JavaFX warning with the server's message and make both
 * fetches return null. The other test serves, from an in-process HttpsServer, a licence signed by
 * a freshly generated EC key and expects SecurityException. JavaFX starts once for the whole
 * class, and closeWarning reads dialogs on the JavaFX thread. Both tests bind the same port, so
 * they cannot run at the same time.
 */
package app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The licence server's name resolves to loopback through the pom's jdk.net.hosts.file setting.
class LicenseVerifierTest {
    private static final long KEY = 0x2F61B7A0D5C946E2L;

    @BeforeAll
    static void startPlatform() {
        // Platform.startup may run only once per JVM, hence one static setup for the class.
        Platform.startup(() -> { });
        // Keeps JavaFX running after closeWarning closes the last open window.
        Platform.setImplicitExit(false);
    }

    @Test
    void theStandInsRefusalShowsAWarningAndGivesNull() throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=stubs/tls.p12", "-Djavax.net.ssl.keyStorePassword=changeit",
                "stubs/LicenseServer.java").redirectErrorStream(true).start();
        try {
            // Blocks until the child prints its first line, so the server is listening before the
            // first request.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            LicenseVerifier verifier = new LicenseVerifier();

            assertNull(verifier.fetchLicense(new Object[] {KEY, "LIC-42", "DEVICE-7"}));
            assertEquals("License LIC-42 is not valid", closeWarning());
            // The message names LIC-43, showing that this second request reaches the server with
            // its own licence id.
            assertNull(verifier.fetchSubscription(new Object[] {KEY ^ 0x52E0A6A4DED1L, "LIC-43", "DEVICE-7"}));
            assertEquals("License LIC-43 is not valid", closeWarning());
        } finally {
            server.destroy();
            // Waiting for the child to exit frees port 8443 before the other test binds it.
            server.waitFor();
        }
    }

    @Test
    void aLicenseSignedByAnotherKeyThrowsSecurityException() throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        signer.update("LIC-42".getBytes(UTF_8));
        // Apart from the signature, the answer echoes the requested ids and carries a current
        // timestamp.
        byte[] answer = ("{\"license\": {\"licenseId\": \"LIC-42\", \"timestamp\": \"" + Instant.now()
                + "\", \"deviceId\": \"DEVICE-7\", \"product\": \"p\", \"expires\": \"never\", \"edition\": \"e\"},"
                + " \"signature\": \"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}").getBytes(UTF_8);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        // The JVM's default SSL context is used, so the certificate comes from the javax.net.ssl
        // system properties.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            assertThrows(SecurityException.class,
                    () -> new LicenseVerifier().fetchLicense(new Object[] {KEY, "LIC-42", "DEVICE-7"}));
        } finally {
            server.stop(0);
        }
    }

    // waits for the warning dialog, closes it and gives its message
    private static String closeWarning() throws Exception {
        // Polls up to 100 times, 100 ms apart, which is about ten seconds, before giving null.
        for (int tries = 0; tries < 100; tries++) {
            CompletableFuture<String> message = new CompletableFuture<>();
            // Windows must be inspected on the JavaFX thread, so the lookup runs there and reports
            // back through the future.
            Platform.runLater(() -> message.complete(Window.getWindows().stream()
                    .filter(window -> window.getScene().getRoot() instanceof DialogPane).findFirst()
                    .map(window -> {
                        ((Stage) window).close();
                        return ((DialogPane) window.getScene().getRoot()).getContentText();
                    }).orElse(null)));
            // If the JavaFX thread is blocked, the test fails here with a timeout.
            String shown = message.get(10, TimeUnit.SECONDS);
            if (shown != null) {
                return shown;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
