/*
 * Stand-in for the 3839 sign-in SDK; the SDK and its service are not part of this project. It
 * signs nobody in by itself: init keeps the param and the listener, and whoever drives the app
 * answers through listener as the service would. releaseSDK drops both.
 */
package com.m3839.sdk.single;

import android.app.Activity;

public final class UnionFcmSDK {
  public static UnionFcmParam param;
  public static UnionV2FcmListener listener;

  private UnionFcmSDK() {}

  public static void init(Activity activity, UnionFcmParam param, UnionV2FcmListener listener) {
    UnionFcmSDK.param = param;
    UnionFcmSDK.listener = listener;
  }

  public static void releaseSDK() {
    param = null;
    listener = null;
  }
}
