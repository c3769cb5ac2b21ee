/* Stands in for React Native's ReactContext: it holds the modules by name, the current activity
 * and the activity event listeners, to which it hands each activity result. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

  private final Map<String, NativeModule> mNativeModules = new HashMap<>();
  private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
  /**
   * Holds the activity strongly here, unlike React Native, which keeps the current activity only
   * through a weak reference.
   */
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
