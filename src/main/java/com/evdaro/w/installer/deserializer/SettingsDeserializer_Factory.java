/*
 * Builds a new SettingsDeserializer around the ParameterDao that the provider supplies on each
 * get() call.
 */
package com.evdaro.w.installer.deserializer;

import com.evdaro.installer.database.ParameterDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsDeserializer_Factory implements Factory<SettingsDeserializer> {
  private final Provider<ParameterDao> parameterDao;

  /**
   * Only the provider is kept here; the DAO itself is fetched once per get().
   */
  public SettingsDeserializer_Factory(Provider<ParameterDao> parameterDao) {
    this.parameterDao = parameterDao;
  }

  @Override
  public SettingsDeserializer get() {
    return new SettingsDeserializer(parameterDao.get());
  }

  public static SettingsDeserializer_Factory create(Provider<ParameterDao> parameterDao) {
    return new SettingsDeserializer_Factory(parameterDao);
  }
}
