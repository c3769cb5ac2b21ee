/* Stands in for React Native's WritableNativeArray: kept in an ArrayList, where JavaScript reads
 * it. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {

  @Override
  public void pushMap(ReadableMap map) {
    add(map);
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) get(index);
  }
}
