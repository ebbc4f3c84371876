// Stand-in for React Native's bridge, which needs the phone's native runtime and cannot run on the JVM.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
  void putString(String key, String value);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putArray(String key, WritableArray value);

  HashMap<String, Object> toHashMap();
}
