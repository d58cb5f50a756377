// Stand-in for the ad SDK's network init manager; the ad SDK is not part of this project.
package com.anythink.network.toutiao;

import com.bytedance.sdk.openadsdk.TTCustomController;

public final class TTATInitManager {
  private static final TTATInitManager INSTANCE = new TTATInitManager();
  /** The controller the app handed over, as the ad network would consult it. */
  public TTCustomController controller;

  private TTATInitManager() {}

  public static TTATInitManager getInstance() {
    return INSTANCE;
  }

  public void setTtCustomController(TTCustomController controller) {
    this.controller = controller;
  }
}
