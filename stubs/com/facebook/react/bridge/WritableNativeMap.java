/* Stands in for React Native's WritableNativeMap: kept in a HashMap, where JavaScript reads it. */
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public String getString(String name) {
    return (String) get(name);
  }
}
