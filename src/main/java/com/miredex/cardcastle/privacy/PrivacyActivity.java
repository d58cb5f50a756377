/*
 * Gate screen shown before the game. If a valid consent receipt exists, it launches the game
 * activity at once; otherwise it shows a modal dialog with the bundled policy text and decline and
 * accept buttons. Accepting writes a receipt through ConsentStore and then launches the game.
 * Declining, or pressing back, finishes and removes the task. If the policy cannot be read, the
 * accept button becomes a retry that rebuilds the dialog. The entering flag prevents double
 * launches, and the policy scroll offset survives recreation through saved instance state.
 */
package com.miredex.cardcastle.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public final class PrivacyActivity extends Activity {
  private Dialog dialog;
  private ScrollView scroll;
  private PolicyDocument document;
  /**
   * Scroll offset taken from saved state and applied after each dialog build. It is 0 on a fresh
   * start.
   */
  private int restoredScroll;
  /**
   * True from the moment a game launch is attempted until that launch fails. While set, it blocks
   * further accepts, declines and launches.
   */
  private boolean entering;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().getDecorView().setBackgroundColor(Color.rgb(22, 31, 43));
    restoredScroll = savedInstanceState == null ? 0 : savedInstanceState.getInt("policyScroll", 0);
    if (ConsentStore.hasCurrentConsent(this)) {
      enterGame();
    } else {
      showPolicy();
    }
  }

  private void showPolicy() {
    // Retry calls this method again, so the old dialog is dismissed before a new one replaces it.
    if (dialog != null) {
      dialog.dismiss();
    }
    document = null;
    try {
      document = ConsentStore.policy(this);
    } catch (IOException | RuntimeException ignored) {
      // Decline remains available if the local policy cannot be read.
    }
    dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The dialog is not cancelable, so the only ways out are the two buttons and the key handling
    // below.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    // Back is consumed on both down and up events but acts only on up, so one press declines once.
    dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_BACK) {
        return false;
      }
      if (event.getAction() == KeyEvent.ACTION_UP) {
        decline();
      }
      return true;
    });

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(22), dp(20), dp(22), dp(12));
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.WHITE);
    background.setCornerRadius(dp(12));
    panel.setBackground(background);

    TextView title = new TextView(this);
    title.setText("卡片城堡隐私政策");
    title.setTextSize(20);
    title.setTextColor(Color.rgb(37, 42, 52));
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setPadding(0, 0, 0, dp(12));
    panel.addView(title);

    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    TextView policyText = new TextView(this);
    policyText.setTextSize(15);
    policyText.setTextColor(Color.rgb(37, 42, 52));
    policyText.setLineSpacing(dp(5), 1.0f);
    policyText.setPadding(0, 0, dp(8), dp(16));
    policyText.setAutoLinkMask(0);
    policyText.setLinksClickable(false);
    policyText.setText(document == null ? "隐私政策暂时无法读取，请重试。" : document.text);
    policyText.setTextIsSelectable(false);
    scroll.addView(policyText, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Height 0 with weight 1 gives the scroll area whatever space is left between the title and
    // the buttons.
    panel.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER);
    Button decline = new Button(this);
    decline.setText("不同意并退出");
    decline.setAllCaps(false);
    decline.setMinHeight(dp(48));
    decline.setTextSize(14);
    decline.setOnClickListener(view -> decline());

    Button accept = new Button(this);
    accept.setAllCaps(false);
    accept.setTextSize(14);
    accept.setMinHeight(dp(48));
    // With no policy loaded, this button retries loading instead of accepting.
    accept.setText(document == null ? "重试" : "同意并进入");
    accept.setOnClickListener(view -> {
      if (document == null) {
        showPolicy();
        return;
      }
      if (entering) {
        return;
      }
      // The button is disabled during the synchronous save and launch so a second tap cannot run
      // them again.
      accept.setEnabled(false);
      if (ConsentStore.accept(this, document)) {
        enterGame();
        // enterGame resets entering only when the launch fails, so the button is re-enabled only
        // then. On success the activity is finishing.
        if (!entering) {
          accept.setEnabled(true);
        }
      } else {
        accept.setEnabled(true);
        Toast.makeText(this, "无法保存确认结果，请重试。", Toast.LENGTH_LONG).show();
      }
    });
    actions.addView(decline, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    actions.addView(accept, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    panel.addView(actions, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    dialog.setContentView(panel);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      // Width is the smaller of 640dp and the screen width minus 32dp; height is the smaller of
      // 720dp and 86% of the screen height. For example, a 1080x2400 px screen at density 3 gives
      // width min(1920, 984) = 984 px and height min(2160, 2064) = 2064 px.
      window.setLayout(
          Math.min(dp(640), getResources().getDisplayMetrics().widthPixels - dp(32)),
          Math.min(dp(720), (int) (getResources().getDisplayMetrics().heightPixels * 0.86f)));
    }
    // The scroll is posted so it runs after the policy text is laid out and the saved offset can
    // be reached.
    scroll.post(() -> scroll.scrollTo(0, restoredScroll));
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding. At density 2.625, 22dp becomes 57.75, which rounds to
    // 58.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void decline() {
    if (!entering) {
      finishAndRemoveTask();
    }
  }

  private void enterGame() {
    // Checks the receipt again so this method never launches the game without stored consent,
    // whichever path calls it.
    if (entering || !ConsentStore.hasCurrentConsent(this)) {
      return;
    }
    entering = true;
    try {
      Intent intent = new Intent()
          .setClassName(getPackageName(), ConsentStore.GAME_ACTIVITY)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
    } catch (RuntimeException ignored) {
      entering = false;
      Toast.makeText(this, "游戏暂时无法启动，请重新打开应用。", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onBackPressed() {
    decline();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the current offset, or 0 if the dialog was never built.
    outState.putInt("policyScroll", scroll == null ? 0 : scroll.getScrollY());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    // Dismisses the dialog so it does not outlive this activity's window.
    if (dialog != null) {
      dialog.dismiss();
    }
    super.onDestroy();
  }
}
