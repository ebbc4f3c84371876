// Stand-in for React Native's bridge, which needs the phone's native runtime and cannot run on the JVM.
// The maps pushed are held in the ArrayList itself, so that a caller can read them back.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
  @Override
  public void pushMap(WritableMap map) {
    add(map);
  }
}
