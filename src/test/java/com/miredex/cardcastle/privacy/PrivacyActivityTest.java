/*
 * Robolectric tests for the consent screen. Launching PrivacyActivity either shows a dialog with
 * the bundled policy or, when a receipt for that policy already exists, starts the game activity
 * without showing one. The dialog buttons decide the outcome: accept writes the receipt, starts
 * the game and finishes. Decline or back finishes without any receipt.
 */
package com.miredex.cardcastle.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static ActivityController<PrivacyActivity> launch() {
    return Robolectric.buildActivity(PrivacyActivity.class).setup();
  }

  /** The view of the given type in the shown dialog whose text holds the given text. */
  static <T extends View> T shown(Class<T> type, String text) {
    // findViewsWithText matches views whose text contains the given string, so layouts and other
    // widgets may match too. That is why the result is filtered by type. get() throws when nothing
    // matches, which fails the test.
    ArrayList<View> found = new ArrayList<>();
    ShadowDialog.getLatestDialog().getWindow().getDecorView()
        .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return type.cast(found.stream().filter(type::isInstance).findFirst().get());
  }

  private File receipt() {
    // This is the same receipt file the game activity checks.
    return new File(context.getNoBackupFilesDir(), "cardcastle-privacy-consent");
  }

  private String startedClass(PrivacyActivity activity) {
    // getNextStartedActivity returns null when nothing was started, so use this only where a start
    // is expected.
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void firstLaunchShowsBundledPolicy() throws IOException {
    PrivacyActivity activity = launch().get();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The policy is shown in full, and it is the bundled document.
    assertTrue(shown(TextView.class, ConsentStore.policy(context).text).isShown());
    // Nothing starts until the user answers the dialog.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void acceptWritesReceiptAndStartsGame() {
    PrivacyActivity activity = launch().get();
    shown(Button.class, "同意并进入").performClick();
    // Accepting leaves a receipt that counts as current.
    assertTrue(ConsentStore.hasCurrentConsent(context));
    assertEquals(ConsentStore.GAME_ACTIVITY, startedClass(activity));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void declineAndBackEndTaskWithoutReceipt() {
    PrivacyActivity declined = launch().get();
    shown(Button.class, "不同意并退出").performClick();
    assertTrue(declined.isFinishing());

    PrivacyActivity backed = launch().get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Back key-down is consumed by the dialog without finishing; only key-up finishes. Neither
    // decline nor back writes a receipt.
    assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertFalse(backed.isFinishing());
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(backed.isFinishing());
    assertFalse(receipt().exists());
  }

  @Test
  public void currentReceiptGoesStraightToGame() throws IOException {
    // accept returns true once the receipt for the given policy is stored.
    assertTrue(ConsentStore.accept(context, ConsentStore.policy(context)));
    PrivacyActivity activity = launch().get();
    assertEquals(ConsentStore.GAME_ACTIVITY, startedClass(activity));
    // With a current receipt, no dialog is ever shown.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void staleReceiptAsksAgain() throws IOException {
    receipt().getParentFile().mkdirs();
    Files.write(receipt().toPath(),
        ("cardcastle-consent-v1\n" + "0".repeat(64) + "\n1").getBytes(StandardCharsets.UTF_8));
    PrivacyActivity activity = launch().get();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void scrollOffsetSurvivesRecreation() throws IOException {
    String policy = ConsentStore.policy(context).text;
    ActivityController<PrivacyActivity> controller = launch();
    // The policy TextView sits directly inside the ScrollView that holds the offset.
    ScrollView before = (ScrollView) shown(TextView.class, policy).getParent();
    before.scrollTo(0, 120);
    assertEquals(120, before.getScrollY());
    // Recreation builds new views. Idling lets any work posted during recreation run before the
    // offset is read.
    controller.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    ScrollView after = (ScrollView) shown(TextView.class, policy).getParent();
    assertNotSame(before, after);
    // The new ScrollView must come back at the same 120-pixel offset.
    assertEquals(120, after.getScrollY());
  }
}
