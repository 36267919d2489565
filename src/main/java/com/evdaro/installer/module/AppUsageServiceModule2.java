/*
 * Registers member injection for AppUsageService. A Service-keyed map entry hands dagger.android
 * the subcomponent builder below, and the built subcomponent, which installs AppUsageServiceModule
 * and has no scope annotation, injects the service instance.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.AppUsageService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = AppUsageServiceModule2.AppUsageServiceSubcomponent.class
)
public abstract class AppUsageServiceModule2 {
  private AppUsageServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(AppUsageService.class)
  abstract AndroidInjector.Factory<? extends Service> bindAppUsageServiceInjectorFactory(final AppUsageServiceModule2.AppUsageServiceSubcomponent.AppUsageServiceSubcomponentBuilder builder);

  @Subcomponent(
      modules = AppUsageServiceModule.class
  )
  public interface AppUsageServiceSubcomponent extends AndroidInjector<AppUsageService> {
    /**
     * Seeded with the AppUsageService instance being injected before the subcomponent is built.
     */
    @Subcomponent.Builder
    abstract class AppUsageServiceSubcomponentBuilder extends AndroidInjector.Builder<AppUsageService> {
    }
  }
}
