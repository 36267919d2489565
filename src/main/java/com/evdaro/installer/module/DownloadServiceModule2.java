/*
 * Registers DownloadService for injection through a subcomponent annotated DatabaseScope that
 * combines three modules: DownloadServiceModule, NotificationModule and DownloadStorageModule.
 * DownloadStorageModule backs OkHttpClientFactory, RetrofitFactory and ApiServiceFactory, and
 * NotificationModule backs NotificationManagerFactory2 and InstallationProgressFactory2, so those
 * chains can resolve inside this subcomponent.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.DownloadService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = DownloadServiceModule2.DownloadServiceSubcomponent.class
)
public abstract class DownloadServiceModule2 {
  private DownloadServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(DownloadService.class)
  abstract AndroidInjector.Factory<? extends Service> bindDownloadServiceInjectorFactory(final DownloadServiceModule2.DownloadServiceSubcomponent.DownloadServiceSubcomponentBuilder builder);

  @DatabaseScope
  @Subcomponent(
      modules = {DownloadServiceModule.class, NotificationModule.class, DownloadStorageModule.class}
  )
  public interface DownloadServiceSubcomponent extends AndroidInjector<DownloadService> {
    @Subcomponent.Builder
    abstract class DownloadServiceSubcomponentBuilder extends AndroidInjector.Builder<DownloadService> {
    }
  }
}
