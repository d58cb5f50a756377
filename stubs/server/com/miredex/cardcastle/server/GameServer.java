/*
 * Stand-in for the game's server, used by the example only; the real server is not part of this
 * project. okhttp's MockWebServer serves HTTPS on localhost with a certificate made at its start.
 * GET <base>/3839/features gives a small features list. POST <base>/redeem-gold answers from what
 * the request holds: 401 without a bearer token, 400 without a code, 404 for a code it does not
 * know, and 200 naming the code and its gold for one it knows.
 */
package com.miredex.cardcastle.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class GameServer extends Dispatcher {
  private static final Map<String, Integer> GOLD = Map.of("CASTLE100", 100, "CASTLE500", 500);
  private final HeldCertificate certificate =
      new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
  private final MockWebServer server = new MockWebServer();

  public void start() throws IOException {
    server.setDispatcher(this);
    server.useHttps(
        new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
        false);
    server.start(InetAddress.getByName("localhost"), 0);
  }

  /** The base address, ending in a slash. */
  public String base() {
    return "https://localhost:" + server.getPort() + "/cardcastle/";
  }

  /** A socket factory that trusts this server's certificate alone. */
  public SSLSocketFactory trust() {
    return new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory();
  }

  public void stop() throws IOException {
    server.shutdown();
  }

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    String call = request.getMethod() + " " + request.getPath();
    if (call.equals("GET /cardcastle/3839/features")) {
      return json(200, "{\"features\":[\"gold-redemption\"]}");
    }
    if (!call.equals("POST /cardcastle/redeem-gold")) {
      return json(404, "{\"error\":\"not found\"}");
    }
    String authorization = request.getHeader("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ")
        || authorization.substring(7).isBlank()) {
      return json(401, "{\"error\":\"token required\"}");
    }
    String code = "";
    for (String pair : request.getBody().readUtf8().split("&")) {
      if (pair.startsWith("code=")) {
        code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
      }
    }
    if (code.isEmpty()) {
      return json(400, "{\"error\":\"code required\"}");
    }
    Integer gold = GOLD.get(code);
    if (gold == null) {
      return json(404, "{\"error\":\"unknown code\"}");
    }
    return json(200, "{\"code\":\"" + code + "\",\"gold\":" + gold + "}");
  }

  private static MockResponse json(int status, String body) {
    return new MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body);
  }
}
