/* Stands in for React Native's Promise: a JavaScript promise that a module resolves. */
package com.facebook.react.bridge;

public interface Promise {

  void resolve(Object value);
}
