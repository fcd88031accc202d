// Stand-in for the licence server, for this machine only: a small HTTPS server on loopback that takes
// the POST of a licence id and a device id and always refuses it. It holds no signing key.
// Run: java -Djavax.net.ssl.keyStore=stubs/tls.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/LicenseServer.java
// Callers resolve the server's host name with -Djdk.net.hosts.file=stubs/hosts and trust stubs/tls.p12.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String licenseId = "";
            for (String field : form.split("&")) {
                if (field.startsWith("licenseId=")) {
                    licenseId = URLDecoder.decode(field.substring(10), StandardCharsets.UTF_8);
                }
            }
            String message = "License " + licenseId + " is not valid";
            byte[] body = ("{\"error\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("License server stand-in listening on port 8443");
    }
}
