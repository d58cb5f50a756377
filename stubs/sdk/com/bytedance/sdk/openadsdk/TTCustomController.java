// Stand-in for the ad SDK's privacy controller; the ad SDK is not part of this project.
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {
  public abstract boolean isCanUseLocation();

  public abstract LocationProvider getTTLocation();
}
