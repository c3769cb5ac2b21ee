/* Stands in for React Native's NativeModule: JavaScript reaches a module by its name. */
package com.facebook.react.bridge;

public interface NativeModule {

  String getName();
}
