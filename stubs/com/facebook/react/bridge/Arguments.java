// Stand-in for React Native's bridge, which needs the phone's native runtime and cannot run on the JVM.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }
}
