/*
 * Wires a ContentInstallUseCase from a StatusDao, an EventBus, a Context and Preferences, each
 * obtained from its provider whenever get() is called. There is no field-injection step: all four
 * dependencies pass through the constructor, so the object is complete as soon as
 * provideInstance() returns.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.installer.database.StatusDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceUseCaseFactory implements Factory<ContentInstallUseCase> {
  private final Provider<StatusDao> statusDaoProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Context> contextProvider;

  private final Provider<Preferences> preferencesProvider;

  public DeviceUseCaseFactory(Provider<StatusDao> statusDaoProvider,
      Provider<EventBus> eventBusProvider, Provider<Context> contextProvider,
      Provider<Preferences> preferencesProvider) {
    this.statusDaoProvider = statusDaoProvider;
    this.eventBusProvider = eventBusProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ContentInstallUseCase get() {
    return provideInstance();
  }

  /**
   * Every call builds a new ContentInstallUseCase; whether the EventBus or DAO is shared between
   * instances depends only on how their providers are scoped.
   */
  public ContentInstallUseCase provideInstance() {
    return new ContentInstallUseCase(
        statusDaoProvider.get(),
        eventBusProvider.get(),
        contextProvider.get(),
        preferencesProvider.get());
  }

  /**
   * Argument order must match the constructor: status DAO, event bus, context, preferences.
   */
  public static DeviceUseCaseFactory create(Provider<StatusDao> statusDaoProvider,
      Provider<EventBus> eventBusProvider, Provider<Context> contextProvider,
      Provider<Preferences> preferencesProvider) {
    return new DeviceUseCaseFactory(statusDaoProvider, eventBusProvider, contextProvider, preferencesProvider);
  }
}
