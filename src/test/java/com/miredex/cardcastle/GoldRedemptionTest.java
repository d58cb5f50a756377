/*
 * Tests GoldRedemption against one HTTPS MockWebServer shared by the whole class, whose base URL
 * is passed in through the cardcastle.url system property. A GoldRedemption sends its request as
 * soon as it is constructed, so each test enqueues responses first. It then polls isDone and
 * compares the recorded request with the status and body. A negative status reports an error.
 * Because the server is shared, leftover requests are drained before every test and request counts
 * are compared relative to a starting value.
 */
package com.miredex.cardcastle;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GoldRedemptionTest {
  private static MockWebServer server;

  @BeforeClass
  public static void start() throws IOException {
    server = LocalHttps.start();
    // The base ends in /cardcastle/, so the requests must land on /cardcastle/3839/features and
    // /cardcastle/redeem-gold. The property has to be set before any GoldRedemption is created.
    System.setProperty("cardcastle.url", LocalHttps.url(server, "/cardcastle/"));
  }

  /** Drops the requests that earlier tests left on the shared server. */
  @Before
  public void drain() throws InterruptedException {
    // A zero timeout makes takeRequest return null at once when nothing is queued, which ends the
    // loop.
    while (server.takeRequest(0, TimeUnit.SECONDS) != null) {}
  }

  @AfterClass
  public static void stop() throws IOException {
    server.shutdown();
  }

  private static GoldRedemption finished(GoldRedemption redemption) throws InterruptedException {
    // GoldRedemption offers only isDone, so the test polls it.
    while (!redemption.isDone()) {
      Thread.sleep(5);
    }
    return redemption;
  }

  @Test
  public void featuresGetAndRedeemPostSendWhatTheyShould() throws Exception {
    server.enqueue(new MockResponse().setBody("{\"features\":[\"gold\"]}"));
    GoldRedemption features = finished(new GoldRedemption());
    RecordedRequest get = server.takeRequest();
    assertEquals("GET /cardcastle/3839/features", get.getMethod() + " " + get.getPath());
    assertEquals(200, features.getStatus());
    assertEquals("{\"features\":[\"gold\"]}", features.getBody());

    server.enqueue(new MockResponse().setBody("{\"gold\":100}"));
    GoldRedemption redeem = finished(new GoldRedemption("金币 100&x", "token-7"));
    RecordedRequest post = server.takeRequest();
    assertEquals("POST /cardcastle/redeem-gold", post.getMethod() + " " + post.getPath());
    // The code is form-encoded as UTF-8: the space becomes +, the & becomes %26, and each Chinese
    // character becomes its percent-escaped UTF-8 bytes.
    assertEquals("code=%E9%87%91%E5%B8%81+100%26x", post.getBody().readUtf8());
    assertEquals("Bearer token-7", post.getHeader("Authorization"));
    assertEquals("application/x-www-form-urlencoded; charset=UTF-8", post.getHeader("Content-Type"));
    assertEquals(200, redeem.getStatus());
    assertEquals("{\"gold\":100}", redeem.getBody());
  }

  @Test
  public void redirectAndErrorStatusLeaveBodyEmpty() throws Exception {
    // The 404 is queued behind the redirect; it would be answered to a followed redirect if
    // GoldRedemption followed one.
    server.enqueue(new MockResponse().setResponseCode(302)
        .setHeader("Location", "/cardcastle/elsewhere").setBody("moved"));
    server.enqueue(new MockResponse().setResponseCode(404).setBody("unknown code"));
    int before = server.getRequestCount();
    GoldRedemption redirected = finished(new GoldRedemption("A1", "t"));
    assertEquals(302, redirected.getStatus());
    assertEquals("", redirected.getBody());
    // Only one request arrived, so the 302 was reported as is and not followed.
    assertEquals(before + 1, server.getRequestCount());
    GoldRedemption unknown = finished(new GoldRedemption("A1", "t"));
    assertEquals(404, unknown.getStatus());
    assertEquals("", unknown.getBody());
  }

  @Test
  public void bodyLimitIs16KiB() throws Exception {
    // Exactly 16384 characters are accepted; 16385 give status -1 with an empty body.
    server.enqueue(new MockResponse().setBody("a".repeat(16 * 1024)));
    server.enqueue(new MockResponse().setBody("a".repeat(16 * 1024 + 1)));
    assertEquals(16 * 1024, finished(new GoldRedemption()).getBody().length());
    GoldRedemption tooLarge = finished(new GoldRedemption());
    assertEquals(-1, tooLarge.getStatus());
    assertEquals("", tooLarge.getBody());
  }

  @Test
  public void untrustedCertificateGivesMinusTwo() throws Exception {
    SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
    // The JVM's plain default factory does not trust the test certificate, so the handshake fails
    // with -2. The finally block restores the trusting factory for the tests that follow.
    HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    try {
      assertEquals(-2, finished(new GoldRedemption()).getStatus());
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
    }
  }
}
