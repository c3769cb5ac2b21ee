/* Stands in for React Native's ReadableArray: an array as JavaScript reads it. */
package com.facebook.react.bridge;

public interface ReadableArray {

  int size();

  ReadableMap getMap(int index);
}
