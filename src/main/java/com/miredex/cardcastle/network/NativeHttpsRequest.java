/*
 * Runs one HTTPS request on a daemon background thread that the constructor starts, and reports
 * the outcome through volatile fields that the worker writes and callers poll. Callers check
 * isDone before trusting getStatus, getBody and getError. await blocks for a bounded time and
 * cancels the request if the worker has not finished. cancel can run on any thread: it sets a flag
 * the worker checks, disconnects the connection the worker published, and interrupts the thread.
 * The response body is capped at one megabyte and decoded as UTF-8.
 */
package com.miredex.cardcastle.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class NativeHttpsRequest {
  /**
   * Upper bound on buffered response bytes. A body over 1,048,576 bytes ends the request with an
   * IOException message in error.
   */
  private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
  private final Thread worker;
  private volatile boolean done;
  private volatile boolean cancelled;
  private volatile int status;
  private volatile String body = "";
  private volatile String error = "";
  /**
   * The worker publishes the connection here so cancel on another thread can disconnect it. It is
   * reset to null once the worker finishes.
   */
  private volatile HttpsURLConnection connection;

  public NativeHttpsRequest(
      String method,
      String urlString,
      byte[] payload,
      String contentType,
      String authorization,
      int timeoutMillis) {
    // The request starts at once and has no separate start call, so any field may change as soon
    // as construction returns.
    worker = new Thread(
        () -> execute(method, urlString, payload, contentType, authorization, timeoutMillis),
        "CardCastleHTTPS");
    worker.setDaemon(true);
    worker.start();
  }

  private void execute(
      String method,
      String urlString,
      byte[] payload,
      String contentType,
      String authorization,
      int timeoutMillis) {
    HttpsURLConnection current = null;
    try {
      URL url = new URL(urlString);
      if (!"https".equals(url.getProtocol())) {
        throw new IllegalArgumentException("HTTPS required");
      }
      current = (HttpsURLConnection) url.openConnection();
      // The connection is published before the cancelled check, so a cancel landing in between is
      // always caught: either cancel sees this connection or the worker sees the flag.
      connection = current;
      if (cancelled) {
        return;
      }
      current.setConnectTimeout(timeoutMillis);
      current.setReadTimeout(timeoutMillis);
      // Redirects are not followed, so a 3xx status is returned as it is and is recorded as an
      // error below.
      current.setInstanceFollowRedirects(false);
      current.setUseCaches(false);
      current.setRequestMethod(method);
      current.setRequestProperty("Accept", "application/json");
      if (authorization != null && !authorization.isEmpty()) {
        current.setRequestProperty("Authorization", authorization);
      }
      if ("POST".equals(method)) {
        byte[] safePayload = payload == null ? new byte[0] : payload;
        current.setDoOutput(true);
        current.setRequestProperty(
            "Content-Type",
            contentType == null || contentType.isEmpty()
                ? "application/x-www-form-urlencoded"
                : contentType);
        // Fixed-length mode sends the exact payload size, which is zero for a null payload.
        current.setFixedLengthStreamingMode(safePayload.length);
        try (OutputStream output = current.getOutputStream()) {
          output.write(safePayload);
        }
      }
      status = current.getResponseCode();
      // Statuses of 400 and above carry their body on the error stream, which may be null, leaving
      // body empty.
      InputStream input = status >= 400 ? current.getErrorStream() : current.getInputStream();
      if (input != null) {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[4096];
          int read;
          // A cancel stops the loop between chunks. The partial body read so far is still stored,
          // and finally reports the cancel in error.
          while (!cancelled && (read = source.read(buffer)) != -1) {
            if (output.size() + read > MAX_RESPONSE_BYTES) {
              throw new IOException("Response too large");
            }
            output.write(buffer, 0, read);
          }
          body = new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
      }
      // Only a 2xx status that was not cancelled leaves error empty. For example, 204 with no body
      // gives status 204, body "" and no error.
      if (status < 200 || status >= 300) {
        error = "HTTP " + status;
      }
    } catch (Exception exception) {
      // Error text is the exception's simple class name plus its message. For example, an http URL
      // gives "IllegalArgumentException: HTTPS required". A timeout that await already reported is
      // kept, so the failure that its cancel causes here does not replace it.
      if (error.isEmpty()) {
        error = exception.getClass().getSimpleName() + ": " + exception.getMessage();
      }
    } finally {
      if (current != null) {
        current.disconnect();
      }
      connection = null;
      if (cancelled && error.isEmpty()) {
        error = "Request cancelled";
      }
      // done is set last, in finally, so it becomes true on every path, including cancellation and
      // failure.
      done = true;
    }
  }

  public boolean isDone() {
    return done;
  }

  public int getStatus() {
    return status;
  }

  public String getBody() {
    return body;
  }

  public String getError() {
    return error;
  }

  public void cancel() {
    cancelled = true;
    HttpsURLConnection current = connection;
    if (current != null) {
      current.disconnect();
    }
    worker.interrupt();
  }

  /**
   * Waits at most timeoutMillis. With zero, Thread.join waits without limit.
   */
  public void await(int timeoutMillis) throws InterruptedException {
    worker.join(timeoutMillis);
    // If the worker is still running, error is set and the request is cancelled. done stays false
    // until the worker's finally block runs.
    if (!done) {
      error = "Request timed out";
      cancel();
    }
  }
}
