/* Stands in for React Native's ReactActivity: it names the JavaScript component that React Native
 * would run (it runs no JavaScript), tells the modules the current activity and hands activity
 * results on to them. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public abstract class ReactActivity extends Activity {

  protected String getMainComponentName() {
    return null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.i("ReactNative", "Running \"" + getMainComponentName() + "\"");
    getReactInstanceManager().onHostResume(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getApplication()).getReactNativeHost();
  }

  protected final ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }
}
