/*
 * Places the subcomponent builder for TransitionHistoryActivity into dagger.android's map of
 * Activity injector factories, keyed by the activity's class. An injection request for that
 * activity therefore creates a new subcomponent. The binding is abstract, and the subcomponent and
 * its builder have no bodies, so all wiring comes from the annotations.
 */
package com.evdaro.installer.module;

import android.app.Activity;

import com.evdaro.w.installer.ui.ott.TransitionHistoryActivity;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Lets TransitionHistoryActivity be injected through its own subcomponent, whose bindings come
 * from TransitionHistoryActivityModule.
 */
@dagger.Module(
        subcomponents = TransitionHistoryActivityModule2.TransitionHistoryActivitySubcomponent.class
)
public abstract class TransitionHistoryActivityModule2 {
    /**
     * Private and empty: the abstract module carries only a binding method and a nested
     * subcomponent, so it never needs an instance.
     */
    private TransitionHistoryActivityModule2() {
    }

    // region Bindings
    @Binds
    @IntoMap
    @ClassKey(TransitionHistoryActivity.class)
    abstract AndroidInjector.Factory<? extends Activity> bindTransitionHistoryActivityBuilder(TransitionHistoryActivityModule2.TransitionHistoryActivitySubcomponent.TransitionHistoryActivitySubcomponentBuilder builder);

    // endregion
    // region Subcomponent
    @Subcomponent(
            modules = {
                    TransitionHistoryActivityModule.class
            }
    )
    public interface TransitionHistoryActivitySubcomponent extends AndroidInjector<TransitionHistoryActivity> {
        // This builder type is the parameter of the binding method above, which is how the map
        // entry reaches this subcomponent. Its body is empty because AndroidInjector.Builder
        // already defines the building steps.
        @Subcomponent.Builder
        public abstract static class TransitionHistoryActivitySubcomponentBuilder extends AndroidInjector.Builder<TransitionHistoryActivity> {
        }
    }
    // endregion
}
