/*
 * Tests NativeHttpsRequest against a new HTTPS server for every test. The constructor takes the
 * method, URL, payload, content type, Authorization value and a timeout in milliseconds. await
 * waits at most the given milliseconds, and afterwards the test reads status, body and error. The
 * error is an empty string on success and a short text otherwise.
 */
package com.miredex.cardcastle.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miredex.cardcastle.LocalHttps;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NativeHttpsRequestTest {
  private MockWebServer server;

  @Before
  public void start() throws IOException {
    server = LocalHttps.start();
  }

  @After
  public void stop() throws IOException {
    server.shutdown();
  }

  private NativeHttpsRequest get(String url) throws InterruptedException {
    // null leaves out payload, content type and authorization. The 10 s await gives the 5 s
    // request time to finish or fail.
    NativeHttpsRequest request = new NativeHttpsRequest("GET", url, null, null, null, 5000);
    request.await(10000);
    return request;
  }

  @Test
  public void postSendsPayloadAndKeeps2xxBody() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"gold\":5}"));
    NativeHttpsRequest request = new NativeHttpsRequest("POST", LocalHttps.url(server, "/redeem"),
        "code=A1".getBytes(StandardCharsets.UTF_8), "text/plain", "Bearer t9", 5000);
    request.await(10000);
    RecordedRequest sent = server.takeRequest();
    assertEquals("POST", sent.getMethod());
    assertEquals("code=A1", sent.getBody().readUtf8());
    assertEquals("text/plain", sent.getHeader("Content-Type"));
    assertEquals("Bearer t9", sent.getHeader("Authorization"));
    assertTrue(request.isDone());
    assertEquals(201, request.getStatus());
    assertEquals("{\"gold\":5}", request.getBody());
    assertEquals("", request.getError());
  }

  @Test
  public void refusesHttpAndReportsFailures() throws Exception {
    // An http URL is refused with this error text.
    assertEquals("IllegalArgumentException: HTTPS required",
        get("http://localhost:" + server.getPort() + "/x").getError());

    server.enqueue(new MockResponse().setResponseCode(404).setBody("no such code"));
    NativeHttpsRequest missing = get(LocalHttps.url(server, "/x"));
    assertEquals(404, missing.getStatus());
    assertEquals("no such code", missing.getBody());
    // Unlike GoldRedemption, a non-2xx reply keeps its body and adds the error "HTTP 404".
    assertEquals("HTTP 404", missing.getError());

    // One byte over 1 MiB yields the size error and an empty body.
    server.enqueue(new MockResponse().setBody("a".repeat(1024 * 1024 + 1)));
    NativeHttpsRequest tooLarge = get(LocalHttps.url(server, "/x"));
    assertEquals("IOException: Response too large", tooLarge.getError());
    assertEquals("", tooLarge.getBody());
  }

  @Test
  public void awaitPastItsTimeCancels() throws Exception {
    // The server never answers, so await(300) runs out long before the 5000 ms request timeout. It
    // must cancel the request and report the timeout; a later await(0) returns at once, with the
    // request done and the same error.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    NativeHttpsRequest request =
        new NativeHttpsRequest("GET", LocalHttps.url(server, "/slow"), null, null, null, 5000);
    request.await(300);
    assertEquals("Request timed out", request.getError());
    request.await(0);
    assertTrue(request.isDone());
    assertEquals("Request timed out", request.getError());
  }
}
