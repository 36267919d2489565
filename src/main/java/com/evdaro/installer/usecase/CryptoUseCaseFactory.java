/*
 * Produces ReportUseCase instances in two stages. First the constructor receives a DeviceApi, a
 * Context and a ReportDao; then the KeyStor is written into the instance through
 * CryptoUseCaseMembersInjector's static setter. get() goes through provideInstance(), which
 * performs both stages, while newInstance() performs only the first.
 */
package com.evdaro.installer.usecase;

import android.content.Context;

import com.evdaro.installer.api.DeviceApi;
import com.evdaro.installer.database.ReportDao;
import com.evdaro.w.installer.security.KeyStor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CryptoUseCaseFactory implements Factory<ReportUseCase> {
  private final Provider<DeviceApi> deviceApiProvider;

  private final Provider<Context> contextProvider;

  private final Provider<ReportDao> reportDaoProvider;

  private final Provider<KeyStor> keyStorProvider;

  public CryptoUseCaseFactory(Provider<DeviceApi> deviceApiProvider,
      Provider<Context> contextProvider, Provider<ReportDao> reportDaoProvider,
      Provider<KeyStor> keyStorProvider) {
    this.deviceApiProvider = deviceApiProvider;
    this.contextProvider = contextProvider;
    this.reportDaoProvider = reportDaoProvider;
    this.keyStorProvider = keyStorProvider;
  }

  @Override
  public ReportUseCase get() {
    return provideInstance();
  }

  /**
   * The key store is assigned only after the constructor returns, so ReportUseCase constructor
   * code cannot rely on the mKeyStore value this factory supplies.
   */
  public ReportUseCase provideInstance() {
    ReportUseCase instance = new ReportUseCase(deviceApiProvider.get(), contextProvider.get(), reportDaoProvider.get());
    CryptoUseCaseMembersInjector.setKeyStore(instance, keyStorProvider.get());
    return instance;
  }

  public static CryptoUseCaseFactory create(Provider<DeviceApi> deviceApiProvider,
      Provider<Context> contextProvider, Provider<ReportDao> reportDaoProvider,
      Provider<KeyStor> keyStorProvider) {
    return new CryptoUseCaseFactory(deviceApiProvider, contextProvider, reportDaoProvider, keyStorProvider);
  }

  /**
   * This path leaves mKeyStore unassigned; a caller that needs it must follow with
   * CryptoUseCaseMembersInjector.setKeyStore or injectMembers.
   */
  public static ReportUseCase newInstance(DeviceApi deviceApi, Context context,
      ReportDao reportDao) {
    return new ReportUseCase(deviceApi, context, reportDao);
  }
}
