/*
 * Starts the app under Robolectric, its host here, doing the host's part and no more: launches the
 * manifest's launcher activity as Android would, prints the consent dialog's texts and saves
 * target/launch-privacy.png; taps 同意并进入, starts the intent the activity asked for, answers the
 * 3839 stand-in with a signed-in user, and prints what the game activity shows, saving
 * target/launch-game.png. Run: mvn -q test -Dtest=Launch
 */
package com.miredex.cardcastle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.m3839.sdk.single.UnionFcmSDK;
import com.m3839.sdk.single.UnionFcmUser;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity privacy = open(main);
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    System.out.println("== " + main.getComponent().getClassName() + " shows a dialog:");
    TextView accept = show(dialog, "同意并进入");
    save(dialog, "target/launch-privacy.png");

    System.out.println("== tap " + accept.getText());
    accept.performClick();
    Intent next = shadowOf(privacy).getNextStartedActivity();
    Activity game = open(next);
    System.out.println("== 3839 sign-in answers with a signed-in user");
    UnionFcmSDK.listener.onSucceed(new UnionFcmUser());
    shadowOf(Looper.getMainLooper()).idle();
    View content = game.findViewById(android.R.id.content);
    System.out.println("== " + next.getComponent().getClassName() + " shows "
        + ((ViewGroup) content).getChildAt(0).getClass().getName() + ":");
    show(content, null);
    save(game.getWindow().getDecorView(), "target/launch-game.png");
  }

  private static Activity open(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    return controller.setup().windowFocusChanged(true).get();
  }

  /** Prints every text under view and gives the one that reads wanted. */
  private static TextView show(View view, String wanted) {
    TextView found = null;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      System.out.println(text.getText());
      if (text.getText().toString().equals(wanted)) {
        found = text;
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView child = show(((ViewGroup) view).getChildAt(i), wanted);
        found = found == null ? child : found;
      }
    }
    return found;
  }

  private static void save(View view, String path) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream output = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("(saved " + path + ")");
  }
}
