/*
 * Checks how the game activity reacts to consent, to the sign-in SDK's answer and to later
 * platform callbacks. Before each test the SDK statics and the ad controller are cleared and a
 * current consent receipt is written. Each test then launches the activity with Robolectric. Most
 * tests answer through the listener that the launch registered in UnionFcmSDK and idle the main
 * looper. They then read what reached the player, the ad controller or the SDK statics. The
 * player's public flags and fields record every call the activity forwards, which is what most
 * assertions compare against.
 */
package com.miredex.cardcastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import com.anythink.network.toutiao.TTATInitManager;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.m3839.sdk.single.UnionFcmParam;
import com.m3839.sdk.single.UnionFcmSDK;
import com.m3839.sdk.single.UnionFcmUser;
import com.miredex.cardcastle.privacy.ConsentStore;
import com.miredex.cardcastle.privacy.PrivacyActivity;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardCastleGameActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The consent receipt file; deleting it or writing a receipt for the bundled policy decides
   * whether launch goes to the game or back to PrivacyActivity.
   */
  private final File receipt = new File(context.getNoBackupFilesDir(), "cardcastle-privacy-consent");

  @Before
  public void consent() throws IOException {
    UnionFcmSDK.releaseSDK();
    TTATInitManager.getInstance().controller = null;
    receipt.getParentFile().mkdirs();
    // Time 1 is used because a receipt needs a positive time: PolicyDocumentTest shows receipt(0)
    // throws.
    Files.write(receipt.toPath(),
        ConsentStore.policy(context).receipt(1L).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * setup() drives the activity through create, start and resume, so the sign-in listener is
   * already registered when a test reads UnionFcmSDK.listener.
   */
  private static ActivityController<CardCastleGameActivity> launch() {
    return Robolectric.buildActivity(CardCastleGameActivity.class).setup();
  }

  private static void idle() {
    // Runs whatever the sign-in callbacks posted to the main thread, so the player exists, or the
    // toast and finish have happened, before the assertions look.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void withoutConsentReturnsToPrivacyAndReleasesNothing() {
    // delete() returns true only if the file existed, so this also proves the @Before receipt was
    // written.
    assertTrue(receipt.delete());
    UnionFcmParam untouched = new UnionFcmParam.Builder().build();
    UnionFcmSDK.param = untouched;
    ActivityController<CardCastleGameActivity> controller = launch();
    CardCastleGameActivity activity = controller.get();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
    // Exactly these two flags and no others are expected on the intent back to the privacy screen.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    assertTrue(activity.isFinishing());
    controller.destroy();
    assertSame(untouched, UnionFcmSDK.param);
    assertNull(activity.mUnityPlayer);
  }

  @Test
  public void signInSuccessShowsPlayerWithoutLocationAndReleasesOnDestroy() {
    ActivityController<CardCastleGameActivity> controller = launch().windowFocusChanged(true);
    CardCastleGameActivity activity = controller.get();
    assertNull(activity.mUnityPlayer);
    UnionFcmSDK.listener.onSucceed(new UnionFcmUser());
    idle();
    UnityPlayer player = activity.mUnityPlayer;
    // The player must be the first child of the content view.
    assertSame(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    assertTrue(player.resumed);
    assertTrue(player.focused);
    TTCustomController ads = TTATInitManager.getInstance().controller;
    // The controller handed to the ad network must refuse location and give no location provider.
    assertFalse(ads.isCanUseLocation());
    assertNull(ads.getTTLocation());

    // A second success must not build a new player; the same instance stays.
    UnionFcmSDK.listener.onSucceed(new UnionFcmUser());
    idle();
    assertSame(player, activity.mUnityPlayer);
    controller.destroy();
    assertTrue(player.destroyed);
    // Destroying the activity must also release the SDK, which clears the static listener.
    assertNull(UnionFcmSDK.listener);
  }

  @Test
  public void signInFailureShowsSdkMessageAndFinishes() {
    CardCastleGameActivity activity = launch().get();
    // The SDK message must reach the user unchanged as the latest toast, and no player is created.
    UnionFcmSDK.listener.onFailed(1001, "账号校验失败");
    idle();
    assertEquals("账号校验失败", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
    assertNull(activity.mUnityPlayer);
  }

  @Test
  public void signInWithoutUserFinishes() {
    CardCastleGameActivity activity = launch().get();
    // A success with no user counts as a failure: the activity finishes without a player.
    UnionFcmSDK.listener.onSucceed(null);
    idle();
    assertTrue(activity.isFinishing());
    assertNull(activity.mUnityPlayer);
  }

  @Test
  public void lifecycleInputIntentsMemoryAndConfigurationReachPlayer() {
    ActivityController<CardCastleGameActivity> controller = launch();
    CardCastleGameActivity activity = controller.get();
    UnionFcmSDK.listener.onSucceed(new UnionFcmUser());
    idle();
    UnityPlayer player = activity.mUnityPlayer;

    // Pause and stop must reach the player, and restart, start and resume must set the flags
    // again.
    controller.pause().stop();
    assertFalse(player.resumed);
    assertFalse(player.started);
    controller.restart().start().resume();
    assertTrue(player.started);
    assertTrue(player.resumed);

    // This constructor builds an ACTION_MULTIPLE event carrying a string, which dispatchKeyEvent
    // must still hand to the player.
    KeyEvent multiple = new KeyEvent(0L, "城堡", 0, 0);
    assertTrue(activity.dispatchKeyEvent(multiple));
    assertSame(multiple, player.event);
    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
    assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, up));
    assertSame(up, player.event);
    MotionEvent touch = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 5f, 5f, 0);
    assertTrue(activity.onTouchEvent(touch));
    assertSame(touch, player.event);
    // A hover from a mouse source arrives through onGenericMotionEvent and must reach the player
    // too.
    MotionEvent motion = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_HOVER_MOVE, 5f, 5f, 0);
    motion.setSource(InputDevice.SOURCE_MOUSE);
    assertTrue(activity.onGenericMotionEvent(motion));
    assertSame(motion, player.event);

    Intent intent = new Intent("com.TordaVik.CardCastle.OPEN");
    // A new intent must reach the player and also become the activity's own intent.
    controller.newIntent(intent);
    assertSame(intent, player.intent);
    assertSame(intent, activity.getIntent());

    activity.onLowMemory();
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
    // onLowMemory counts once, TRIM_MEMORY_UI_HIDDEN adds nothing and TRIM_MEMORY_RUNNING_CRITICAL
    // counts once, which gives 2.
    assertEquals(2, player.lowMemoryCalls);

    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    // Robolectric recreates the activity unless its manifest declares the changed settings; the
    // same instance shows the orientation change is handled in place and passed to the player.
    assertSame(activity, controller.get());
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.configuration.orientation);

    // When the player unloads, the task must go to the back while the activity stays alive.
    activity.onUnityPlayerUnloaded();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }
}
