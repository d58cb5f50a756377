/*
 * Stand-in for the Unity engine's player view; the engine is not part of this project. It shows
 * one solid colour with a short word, and keeps what the hosting activity tells it so that a run
 * can see what reached the player.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {
  public boolean started, resumed, focused, destroyed;
  public int lowMemoryCalls;
  public Intent intent;
  public Configuration configuration;
  /** The last event that reached the player, by injectEvent or as a key, touch or motion. */
  public InputEvent event;

  public UnityPlayer(Activity activity, IUnityPlayerLifecycleEvents events) {
    super(activity);
    setBackgroundColor(Color.rgb(46, 125, 50));
    setFocusable(true);
    setFocusableInTouchMode(true);
    TextView word = new TextView(activity);
    word.setText("Unity");
    word.setTextSize(32);
    word.setTextColor(Color.WHITE);
    addView(word, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  public void onStart() {
    started = true;
  }

  public void onStop() {
    started = false;
  }

  public void onResume() {
    resumed = true;
  }

  public void onPause() {
    resumed = false;
  }

  public void windowFocusChanged(boolean hasFocus) {
    focused = hasFocus;
  }

  public void newIntent(Intent intent) {
    this.intent = intent;
  }

  public void destroy() {
    destroyed = true;
  }

  public void lowMemory() {
    lowMemoryCalls++;
  }

  public void configurationChanged(Configuration configuration) {
    this.configuration = configuration;
  }

  public boolean injectEvent(InputEvent event) {
    this.event = event;
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return injectEvent(event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return injectEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return injectEvent(event);
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    return injectEvent(event);
  }
}
