// Stand-in for React Native's bridge, which needs the phone's native runtime and cannot run on the JVM.
// The values put are held in the HashMap itself, so that a caller can read them back.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  @Override
  public void putArray(String key, WritableArray value) {
    put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return this;
  }
}
