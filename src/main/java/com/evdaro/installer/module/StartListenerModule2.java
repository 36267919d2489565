/*
 * Registers StartListener with dagger.android by binding its subcomponent builder into the map of
 * BroadcastReceiver injector factories, keyed by StartListener.class. The nested subcomponent
 * takes its bindings from StartListenerModule and, unlike the SIM service's subcomponent, declares
 * no scope annotation.
 */
package com.evdaro.installer.module;

import android.content.BroadcastReceiver;

import com.evdaro.installer.receiver.StartListener;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@dagger.Module(
        subcomponents = StartListenerModule2.StartListenerSubcomponent.class
)
public abstract class StartListenerModule2 {
    /**
     * Private so the abstract module is neither instantiated nor subclassed outside this class.
     */
    private StartListenerModule2() {
    }

    /**
     * The class key is what the injector lookup uses, so it must be StartListener.class for the
     * receiver to find this builder.
     */
    @Binds
    @IntoMap
    @ClassKey(StartListener.class)
    abstract AndroidInjector.Factory<? extends BroadcastReceiver> bindStartListenerBuilder(StartListenerModule2.StartListenerSubcomponent.StartListenerSubcomponentBuilder builder);

    // region Subcomponent
    @Subcomponent(
            modules = StartListenerModule.class
    )
    public interface StartListenerSubcomponent extends AndroidInjector<StartListener> {
        /**
         * Abstract and empty; Dagger supplies the implementation inherited from
         * AndroidInjector.Builder.
         */
        @Subcomponent.Builder
        public abstract static class StartListenerSubcomponentBuilder extends AndroidInjector.Builder<StartListener> {
        }
    }
    // endregion
}
