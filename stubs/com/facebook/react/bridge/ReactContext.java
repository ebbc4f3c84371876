// Stand-in for React Native's bridge, which needs the phone's native runtime and cannot run on the JVM.
// It holds only the app's private files folder, which the app hands in.
package com.facebook.react.bridge;

import java.io.File;

public class ReactContext {
  private final File mFilesDir;

  public ReactContext(File filesDir) {
    mFilesDir = filesDir;
  }

  public File getFilesDir() {
    return mFilesDir;
  }
}
