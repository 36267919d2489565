/*
 * Adds TestReceiver to dagger.android's map of BroadcastReceiver injector factories. The nested
 * subcomponent's builder serves as the factory under the TestReceiver.class key.
 */
package com.evdaro.installer.module;

import android.content.BroadcastReceiver;

import com.evdaro.installer.receiver.TestReceiver;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Subcomponent for TestReceiver. Its bindings come from TestReceiverModule, not from this class.
 */
@dagger.Module(
        subcomponents = TestReceiverModule2.TestReceiverSubcomponent.class
)
public abstract class TestReceiverModule2 {
    /**
     * Blocks instantiation and outside subclassing. The module is used only for its binding and
     * its subcomponent declaration.
     */
    private TestReceiverModule2() {
    }

    /**
     * A map entry keyed by class: an injection request for a TestReceiver finds this builder and
     * uses it to create the subcomponent.
     */
    @Binds
    @IntoMap
    @ClassKey(TestReceiver.class)
    abstract AndroidInjector.Factory<? extends BroadcastReceiver> bindTestReceiverBuilder(TestReceiverModule2.TestReceiverSubcomponent.TestReceiverSubcomponentBuilder builder);

    /**
     * Declares no scope annotation, so bindings in this subcomponent are unscoped unless
     * TestReceiverModule scopes them itself.
     */
    @Subcomponent(
            modules = TestReceiverModule.class
    )
    public interface TestReceiverSubcomponent extends AndroidInjector<TestReceiver> {
        /**
         * Left empty because AndroidInjector.Builder already defines the seedInstance and build
         * steps.
         */
        @Subcomponent.Builder
        public abstract static class TestReceiverSubcomponentBuilder extends AndroidInjector.Builder<TestReceiver> {
        }
    }
}
