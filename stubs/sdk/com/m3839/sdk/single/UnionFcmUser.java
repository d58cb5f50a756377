// Stand-in for the 3839 sign-in SDK's signed-in user; the SDK is not part of this project.
package com.m3839.sdk.single;

public final class UnionFcmUser {}
