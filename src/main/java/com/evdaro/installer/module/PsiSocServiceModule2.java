/*
 * Registers PsiSocService with the Service injector map so dagger.android can build a subcomponent
 * with PsiSocServiceModule and inject the service.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.PsiSocService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(
    subcomponents = PsiSocServiceModule2.PsiSocServiceSubcomponent.class
)
public abstract class PsiSocServiceModule2 {
  private PsiSocServiceModule2() {
  }

  @Binds
  @IntoMap
  @ClassKey(PsiSocService.class)
  abstract AndroidInjector.Factory<? extends Service> bindPsiSocServiceInjectorFactory(final PsiSocServiceModule2.PsiSocServiceSubcomponent.PsiSocServiceSubcomponentBuilder builder);

  /**
   * ReceiverScope here means bindings of that scope in PsiSocServiceModule are made once per built
   * subcomponent, one per injected service.
   */
  @ReceiverScope
  @Subcomponent(
      modules = PsiSocServiceModule.class
  )
  public interface PsiSocServiceSubcomponent extends AndroidInjector<PsiSocService> {
    @Subcomponent.Builder
    abstract class PsiSocServiceSubcomponentBuilder extends AndroidInjector.Builder<PsiSocService> {
    }
  }
}
