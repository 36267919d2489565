package com.evdaro.installer.module;

import android.content.BroadcastReceiver;

import com.evdaro.installer.receiver.TestReceiver;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

/**
 * Subcomponent for TestReceiver. Its bindings come from TestReceiverModule2, not from this class.
 */
@dagger.Module(
        subcomponents = TestReceiverModule.TestReceiverSubcomponent.class
)
public abstract class TestReceiverModule {
    /**
     * Only abstract bindings; never instantiated.
     */
    private TestReceiverModule() {
    }

    @Binds
    @IntoMap
    abstract AndroidInjector.Factory<? extends BroadcastReceiver> bindTestReceiverBuilder(TestReceiverModule.TestReceiverSubcomponent.Builder builder);

    @Subcomponent(
            modules = TestReceiverModule2.class
    )
    public interface TestReceiverSubcomponent extends AndroidInjector<TestReceiver> {
        /**
         * seedInstance on this builder supplies the receiver being injected.
         */
        @Subcomponent.Builder
        public abstract static class Builder extends AndroidInjector.Builder<TestReceiver> {
        }
    }
}
