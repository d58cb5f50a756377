/*
 * Tests PolicyDocument.read, which turns raw bytes into policy text and a hex digest, and the
 * consent receipt built from a document. The tests pin the size limit, the refusals, BOM handling
 * and the exact receipt text that matchesReceipt will accept.
 */
package com.miredex.cardcastle.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class PolicyDocumentTest {
  private static PolicyDocument read(byte[] bytes) throws IOException {
    return PolicyDocument.read(new ByteArrayInputStream(bytes));
  }

  private static PolicyDocument read(String text) throws IOException {
    return read(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void sizeLimitIs256KiB() throws IOException {
    byte[] bytes = new byte[256 * 1024 + 1];
    Arrays.fill(bytes, (byte) 'a');
    // 262144 bytes are read in full; 262145 throw.
    assertEquals(256 * 1024, read(Arrays.copyOf(bytes, 256 * 1024)).text.length());
    assertThrows(IOException.class, () -> read(bytes));
  }

  @Test
  public void rejectsNonUtf8BlankAndHtml() {
    // 0xC3 opens a two-byte UTF-8 sequence, but '(' is not a continuation byte, so the input is
    // not valid UTF-8.
    assertThrows(IOException.class, () -> read(new byte[] {'o', 'k', (byte) 0xC3, '('}));
    assertThrows(IOException.class, () -> read(" \n\t"));
    // Both an html tag after other text and a leading doctype are refused.
    assertThrows(IOException.class, () -> read("政策 <html><body>x</body>"));
    assertThrows(IOException.class, () -> read("<!doctype html> 政策"));
  }

  @Test
  public void dropsByteOrderMarkFromTextButHashesIt() throws IOException {
    PolicyDocument plain = read("政策");
    PolicyDocument marked = read("\uFEFF政策");
    assertEquals("政策", marked.text);
    // The BOM is dropped from the text yet still changes the digest, so the digest is taken over
    // the raw bytes. It is 64 lowercase hex characters.
    assertNotEquals(plain.digest, marked.digest);
    assertTrue(plain.digest.matches("[0-9a-f]{64}"));
  }

  @Test
  public void receiptFormatIsChecked() throws IOException {
    PolicyDocument document = read("政策");
    String receipt = document.receipt(1234L);
    // Three lines: version tag, digest and time, with no trailing newline.
    assertEquals("cardcastle-consent-v1\n" + document.digest + "\n1234", receipt);
    assertTrue(document.matchesReceipt(receipt));
    assertFalse(document.matchesReceipt(null));
    assertFalse(document.matchesReceipt(receipt + "\n"));
    assertFalse(document.matchesReceipt(receipt.replace("v1", "v2")));
    assertFalse(document.matchesReceipt(read("另一份").receipt(1234L)));
    // A receipt is refused for an extra newline, another version, another document's digest, a
    // time of 0 or a time that is not a number.
    assertFalse(document.matchesReceipt(receipt.replace("1234", "0")));
    assertFalse(document.matchesReceipt(receipt.replace("1234", "soon")));
    assertThrows(IllegalArgumentException.class, () -> document.receipt(0));
  }
}
