/*
 * Starts an HTTPS MockWebServer on localhost using a freshly made certificate, then points
 * HttpsURLConnection's JVM-wide default socket factory at a trust store holding only that
 * certificate. Code that opens ordinary HttpsURLConnections therefore reaches the server, and url
 * builds addresses on the port actually bound.
 */
package com.miredex.cardcastle;

import java.io.IOException;
import java.net.InetAddress;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** A MockWebServer on localhost over HTTPS, with a test certificate that this JVM trusts. */
public final class LocalHttps {
  private LocalHttps() {}

  public static MockWebServer start() throws IOException {
    HeldCertificate certificate =
        new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    MockWebServer server = new MockWebServer();
    // false serves TLS directly rather than behind a CONNECT proxy tunnel.
    server.useHttps(
        new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
        false);
    // Port 0 picks a free port. Binding to localhost matches the certificate's subject name, so
    // hostname checks pass.
    server.start(InetAddress.getByName("localhost"), 0);
    // Each call replaces the JVM-wide default, so only the most recently started server is
    // trusted.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    return server;
  }

  public static String url(MockWebServer server, String path) {
    return "https://localhost:" + server.getPort() + path;
  }
}
