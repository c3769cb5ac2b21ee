/*
 * Gives React Native the app's two native modules, both tied to the context that it passes in.
 */
package com.belvedex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quavoto.react.SongsCollection;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules, as JavaScript reaches them by name.
 */
public class MainPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A2dpConnector is made new on each call, while SongsCollection comes through getInstance,
    // which MainApplicationTest expects to return the registered object.
    return Arrays.<NativeModule>asList(
        new A2dpConnector(reactContext),
        SongsCollection.getInstance(reactContext));
  }
}
