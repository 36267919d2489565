/*
 * Registers SimBroadcastService with dagger.android. The binding method puts the subcomponent's
 * builder into the map of Service injector factories under the SimBroadcastService class key. The
 * nested subcomponent is annotated with ReceiverScope and draws its bindings from
 * SimBroadcastServiceModule.
 */
package com.evdaro.installer.module;

import android.app.Service;

import com.evdaro.installer.service.SimBroadcastService;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@dagger.Module(
        subcomponents = SimBroadcastServiceModule2.SimBroadcastServiceSubcomponent.class
)
public abstract class SimBroadcastServiceModule2 {
    /**
     * The private constructor stops the abstract module from being subclassed or instantiated
     * elsewhere. Its only method is an abstract binding, so no instance is needed.
     */
    private SimBroadcastServiceModule2() {
    }

    /**
     * Binds the builder type as the injector factory, so looking up SimBroadcastService.class in
     * the map yields a builder for a new subcomponent.
     */
    @Binds
    @IntoMap
    @ClassKey(SimBroadcastService.class)
    abstract AndroidInjector.Factory<? extends Service> bindSimBroadcastServiceBuilder(SimBroadcastServiceModule2.SimBroadcastServiceSubcomponent.SimBroadcastServiceSubcomponentBuilder builder);

    // region Subcomponent
    @ReceiverScope
    @Subcomponent(
            modules = SimBroadcastServiceModule.class
    )
    public interface SimBroadcastServiceSubcomponent extends AndroidInjector<SimBroadcastService> {
        /**
         * Empty body: the builder's behaviour comes from AndroidInjector.Builder, which Dagger
         * implements for this subcomponent.
         */
        @Subcomponent.Builder
        public abstract static class SimBroadcastServiceSubcomponentBuilder extends AndroidInjector.Builder<SimBroadcastService> {
        }
    }
    // endregion
}
