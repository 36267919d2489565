/*
 * Supplies BookmarkInstaller instances for Dagger, each wired through its constructor with a
 * BookmarkDao, Preferences, an EventBus, a Context and a BookmarkStatusDao. The factory keeps only
 * the five providers and resolves them on every get(), which delegates to provideInstance().
 * create() offers the same construction as the public constructor.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.installer.database.BookmarkDao;
import com.evdaro.installer.database.BookmarkStatusDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncUseCaseFactory implements Factory<BookmarkInstaller> {
  private final Provider<BookmarkDao> bookmarkDaoProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Context> contextProvider;

  /**
   * Provider for the second DAO, passed last to the BookmarkInstaller constructor, after the
   * Context.
   */
  private final Provider<BookmarkStatusDao> bookmarkStatusDaoProvider;

  public SyncUseCaseFactory(Provider<BookmarkDao> bookmarkDaoProvider,
      Provider<Preferences> preferencesProvider, Provider<EventBus> eventBusProvider,
      Provider<Context> contextProvider, Provider<BookmarkStatusDao> bookmarkStatusDaoProvider) {
    this.bookmarkDaoProvider = bookmarkDaoProvider;
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.contextProvider = contextProvider;
    this.bookmarkStatusDaoProvider = bookmarkStatusDaoProvider;
  }

  @Override
  public BookmarkInstaller get() {
    return provideInstance();
  }

  /**
   * Providers are read in the constructor's parameter order. Because BookmarkDao and
   * BookmarkStatusDao are different types, swapping them would fail to compile.
   */
  public BookmarkInstaller provideInstance() {
    return new BookmarkInstaller(
        bookmarkDaoProvider.get(),
        preferencesProvider.get(),
        eventBusProvider.get(),
        contextProvider.get(),
        bookmarkStatusDaoProvider.get());
  }

  public static SyncUseCaseFactory create(Provider<BookmarkDao> bookmarkDaoProvider,
      Provider<Preferences> preferencesProvider, Provider<EventBus> eventBusProvider,
      Provider<Context> contextProvider, Provider<BookmarkStatusDao> bookmarkStatusDaoProvider) {
    return new SyncUseCaseFactory(bookmarkDaoProvider, preferencesProvider, eventBusProvider, contextProvider, bookmarkStatusDaoProvider);
  }
}
