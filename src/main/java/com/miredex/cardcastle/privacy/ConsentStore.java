/*
 * Decides whether the user has accepted the privacy policy that is bundled now, and records that
 * acceptance. The policy is read from app assets on every call. A small receipt holding its
 * SHA-256 digest is written atomically to the no-backup directory. Consent counts only while that
 * digest still matches the bundled text, so changing the policy asset makes every earlier receipt
 * stale.
 */
package com.miredex.cardcastle.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ConsentStore {
  public static final String GAME_ACTIVITY = "com.miredex.cardcastle.CardCastleGameActivity";

  private ConsentStore() {}

  public static PolicyDocument policy(Context context) throws IOException {
    try (InputStream input = context.getAssets().open("cardcastle_privacy/privacy_policy.txt")) {
      return PolicyDocument.read(input);
    }
  }

  private static AtomicFile file(Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "cardcastle-privacy-consent"));
  }

  public static boolean hasCurrentConsent(Context context) {
    try {
      PolicyDocument current = policy(context);
      // A missing or unreadable receipt or policy throws, and that is treated as no consent.
      return current.matchesReceipt(new String(file(context).readFully(), StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  static boolean accept(Context context, PolicyDocument displayed) {
    AtomicFile storage = file(context);
    FileOutputStream output = null;
    try {
      PolicyDocument current = policy(context);
      // Refuses to record consent for text that differs from the bundled text, for example if the
      // asset changed after the dialog loaded it.
      if (!current.digest.equals(displayed.digest)) {
        return false;
      }
      output = storage.startWrite();
      output.write(displayed.receipt(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
      storage.finishWrite(output);
      // Reads the receipt back, so true means it was written and validates against the current
      // policy.
      return hasCurrentConsent(context);
    } catch (IOException | RuntimeException ignored) {
      if (output != null) {
        // Discards the partial write so the previous receipt is kept.
        storage.failWrite(output);
      }
      return false;
    }
  }

  public static void returnToPrivacy(Activity activity) {
    Intent intent = new Intent(activity, PrivacyActivity.class);
    // CLEAR_TOP closes activities above an existing privacy screen in the task so that screen is
    // shown.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
    activity.finish();
  }
}
