/*
 * Runs one HTTPS request on its own thread per instance and exposes the result through fields that
 * callers poll. The no-argument constructor requests the features path with GET; the two-argument
 * one POSTs a form-encoded code with a bearer token to the redeem path. Both go through send,
 * which records the status, keeps the body only for a 200 response within the size cap, and maps
 * exceptions to negative statuses.
 */
package com.miredex.cardcastle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * 金币兑换助手：在后台线程把兑换码 {@code code} POST 到游戏服务器（或 GET 功能表），并缓存 HTTP 状态码与响应正文。
 *
 * 使用方按 {@link #isDone()} 轮询 {@link #getStatus()} / {@link #getBody()} 即可。
 */
public final class GoldRedemption {

    /**
     * The cardcastle.url system property overrides the base; it needs a trailing slash, since the
     * endpoint path is appended directly.
     */
    private static final String URL = System.getProperty("cardcastle.url", "https://203.0.113.10/cardcastle/");
    private static final int TIMEOUT_MS = 12000;
    /**
     * 16 * 1024 = 16384 bytes; going past it makes send throw, ending with status -1 and an empty
     * body.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024; // 响应超出上限即视为异常

    /**
     * Only done is volatile: status and body are written before done is set, so a caller that
     * first sees isDone() true also sees their final values.
     */
    private volatile boolean done;
    private int status;
    private String body = "";

    /** 后台获取功能表（GET）。 */
    public GoldRedemption() {
        new Thread(() -> send(null, null), "CardCastleFeatures").start();
    }

    /**
     * 后台发送兑换码（POST），不跟随重定向。
     */
    public GoldRedemption(final String code, final String token) {
        new Thread(() -> send(code, token), "GoldRedemption").start();
    }

    /** 是否已结束（成功 / 错误 / 超时 / 状态码 4xx / 5xx 均会收敛于此）。 */
    public boolean isDone() {
        return done;
    }

    /** HTTP 状态码；网络异常时为负数（-1 其他 I/O 或运行时错误 / -2 SSL / -3 超时）。 */
    public int getStatus() {
        return status;
    }

    /** 响应正文。非 200 或超出上限时为空字符串。 */
    public String getBody() {
        return body;
    }

    private void send(final String code, final String token) {
        HttpsURLConnection connection = null;
        try {
            // 1) 建立连接并设置请求参数
            connection = (HttpsURLConnection) new URL(URL + (null == code ? "3839/features" : "redeem-gold")).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false); // 防 https->http 降级：禁止自动跟随重定向
            if (null != code) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setDoOutput(true);
                // URL-encoding keeps a code from adding fields, e.g. "A&B" is sent as code=A%26B;
                // the byte length fixes the streamed request size.
                byte[] bodyBytes = ("code=" + URLEncoder.encode(code, "UTF-8")).getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bodyBytes.length);

                // 2) 发送兑换码（try-with-resources 保证释放发送流）
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(bodyBytes);
                }
            }
            // 3) 仅在 200 时读取响应体（try-with-resources 保证释放接收流）
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = connection.getInputStream()) {
                    ByteArrayOutputStream collected = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int read; (read = inputStream.read(buffer)) != -1; ) {
                        // Checked before each write: with 1024-byte reads, 16 full chunks reach
                        // exactly 16384 and pass, while any further byte throws, replacing status
                        // 200 with -1.
                        if (collected.size() + read > MAX_BODY_BYTES) throw new IOException("Response too large");
                        collected.write(buffer, 0, read);
                    }
                    body = collected.toString("UTF-8");
                }
            }
        } catch (SSLException e) {
            // SSLException and SocketTimeoutException are IOExceptions, so they are caught first
            // to keep their own codes.
            status = -2;
        } catch (SocketTimeoutException e) {
            status = -3;
        } catch (IOException | RuntimeException e) {
            // RuntimeException 也收敛为错误状态，避免后台线程崩溃、isDone() 永远等不到终态
            status = -1;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
            // Set last, after disconnect, so every path including exceptions ends with isDone()
            // true.
            done = true;
        }
    }
}
