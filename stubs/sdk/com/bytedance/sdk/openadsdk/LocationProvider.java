// Stand-in for the ad SDK's location source; the ad SDK is not part of this project.
package com.bytedance.sdk.openadsdk;

public interface LocationProvider {}
