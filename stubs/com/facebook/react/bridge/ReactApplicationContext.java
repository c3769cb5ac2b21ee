/* Stands in for React Native's ReactApplicationContext: the modules' context, over the
 * application's. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
