/*
 * Lets ReportService be injected: its class keys the builder below in the Service injector map,
 * and the resulting subcomponent installs ReportServiceModule.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.ReportService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = ReportServiceModule2.ReportServiceSubcomponent.class
)
public abstract class ReportServiceModule2 {
  private ReportServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(ReportService.class)
  abstract AndroidInjector.Factory<? extends Service> bindReportServiceInjectorFactory(final ReportServiceModule2.ReportServiceSubcomponent.ReportServiceSubcomponentBuilder builder);

  /**
   * ReportScope bindings in ReportServiceModule are kept once per built subcomponent and shared
   * among the fields injected into one service.
   */
  @ReportScope
  @Subcomponent(
      modules = ReportServiceModule.class
  )
  public interface ReportServiceSubcomponent extends AndroidInjector<ReportService> {
    @Subcomponent.Builder
    abstract class ReportServiceSubcomponentBuilder extends AndroidInjector.Builder<ReportService> {
    }
  }
}
