/* Stands in for React Native's ReadableMap: a map as JavaScript reads it. */
package com.facebook.react.bridge;

public interface ReadableMap {

  String getString(String name);
}
