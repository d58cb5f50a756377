/*
 * Loads the privacy policy text, fingerprints it, and builds and checks consent receipts tied to
 * that fingerprint. read accepts at most 256 KiB of strict UTF-8 plain text and hashes the raw
 * bytes with SHA-256 into lowercase hex. A receipt has exactly three newline-separated lines: a
 * fixed version tag, the digest, and a positive acceptance time in milliseconds.
 */
package com.miredex.cardcastle.privacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class PolicyDocument {
  public final String text;
  public final String digest;

  private PolicyDocument(String text, String digest) {
    this.text = text;
    this.digest = digest;
  }

  public static PolicyDocument read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      // The limit is checked before each write, so a 262,145-byte stream fails while exactly
      // 262,144 bytes passes.
      if (output.size() + read > 256 * 1024) {
        throw new IOException("Policy too large");
      }
      output.write(buffer, 0, read);
    }
    byte[] bytes = output.toByteArray();
    String value;
    try {
      // REPORT makes invalid byte sequences throw instead of being replaced, so a non-UTF-8 file
      // is rejected rather than shown garbled.
      value = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException exception) {
      throw new IOException("Policy must be UTF-8", exception);
    }
    // A leading byte order mark is dropped from the displayed text, but the digest below still
    // covers the raw bytes, mark included.
    if (value.startsWith("\uFEFF")) {
      value = value.substring(1);
    }
    // Rejects blank content and content containing these exact lowercase HTML markers.
    if (value.trim().isEmpty() || value.contains("<html") || value.contains("<!doctype")) {
      throw new IOException("Missing plain text policy");
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(bytes);
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) {
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving a
        // 64-character digest.
        hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      }
      return new PolicyDocument(value, hex.toString());
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException(exception);
    }
  }

  public boolean matchesReceipt(String receipt) {
    if (receipt == null) {
      return false;
    }
    // A limit of -1 keeps trailing empty strings, so "tag\ndigest\n" splits into three parts whose
    // last is empty, and that then fails the number parse.
    String[] lines = receipt.split("\n", -1);
    if (lines.length != 3 || !"cardcastle-consent-v1".equals(lines[0]) || !digest.equals(lines[1])) {
      return false;
    }
    try {
      // Zero, negative or non-numeric times are rejected, matching the check in receipt.
      return Long.parseLong(lines[2]) > 0;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  public String receipt(long acceptedAtMillis) {
    if (acceptedAtMillis <= 0) {
      throw new IllegalArgumentException("Invalid acceptance time");
    }
    return "cardcastle-consent-v1\n" + digest + "\n" + acceptedAtMillis;
  }
}
