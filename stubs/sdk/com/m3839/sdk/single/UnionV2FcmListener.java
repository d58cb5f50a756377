// Stand-in for the 3839 sign-in SDK's result callback; the SDK is not part of this project.
package com.m3839.sdk.single;

public interface UnionV2FcmListener {
  void onSucceed(UnionFcmUser user);

  void onFailed(int code, String message);
}
