package com.evdaro.installer.usecase;

import com.evdaro.installer.database.ReportDao;
import com.evdaro.installer.database.TransitionHistoryDao;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReportStore_Factory implements Factory<ReportStore> {
  private final Provider<ReportDao> reportDaoProvider;

  private final Provider<TransitionHistoryDao> transitionHistoryDaoProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Preferences> preferencesProvider;

  public ReportStore_Factory(Provider<ReportDao> reportDaoProvider, Provider<TransitionHistoryDao> transitionHistoryDaoProvider, Provider<EventBus> eventBusProvider, Provider<Preferences> preferencesProvider) {
    this.reportDaoProvider = reportDaoProvider;
    this.transitionHistoryDaoProvider = transitionHistoryDaoProvider;
    this.eventBusProvider = eventBusProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ReportStore get() {
    return new ReportStore(reportDaoProvider.get(), transitionHistoryDaoProvider.get(), eventBusProvider.get(), preferencesProvider.get());
  }

  public static ReportStore_Factory create(Provider<ReportDao> reportDaoProvider, Provider<TransitionHistoryDao> transitionHistoryDaoProvider, Provider<EventBus> eventBusProvider, Provider<Preferences> preferencesProvider) {
    return new ReportStore_Factory(reportDaoProvider, transitionHistoryDaoProvider, eventBusProvider, preferencesProvider);
  }

  public static ReportStore newReportStore(ReportDao reportDao, TransitionHistoryDao transitionHistoryDao, EventBus eventBus, Preferences preferences) {
    return new ReportStore(reportDao, transitionHistoryDao, eventBus, preferences);
  }
}
