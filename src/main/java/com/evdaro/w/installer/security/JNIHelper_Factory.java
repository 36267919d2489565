/*
 * get returns a new JNIHelper from its no-argument constructor on every call. create always
 * returns the single shared factory held in INSTANCE, because this factory has no providers to
 * vary.
 */
package com.evdaro.w.installer.security;

import dagger.internal.Factory;

public final class JNIHelper_Factory implements Factory<JNIHelper> {
  private static final JNIHelper_Factory INSTANCE = new JNIHelper_Factory();

  @Override
  public JNIHelper get() {
    return new JNIHelper();
  }

  public static JNIHelper_Factory create() {
    return INSTANCE;
  }
}
