/*
 * Builds one application-scoped Gson with custom deserializers for Content and Settings, plus an
 * exclusion strategy that keeps InjectedField-annotated fields out of serialized output. The
 * providers sit in a companion object marked @Module and use @JvmStatic, so Dagger calls them as
 * static methods.
 */
package com.evdaro.installer.module

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evdaro.installer.di.ApplicationScope
import com.evdaro.w.installer.deserializer.ContentDeserializer
import com.evdaro.w.installer.deserializer.SettingsDeserializer
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.apiOld.Settings
import dagger.Module
import dagger.Provides

@Module
@Suppress("unused")
class GsonModule {

    @Module
    companion object {
        /**
         * serializeNulls writes null properties as JSON null instead of dropping them. The naming
         * policy maps a field such as packageName to package_name both when writing and when
         * reading.
         */
        @Provides
        @JvmStatic
        @ApplicationScope
        fun provideGson(settingsDs: SettingsDeserializer, contentDs: ContentDeserializer,
                        strategy: ExclusionStrategy): Gson =
            GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .serializeNulls()
                .registerTypeAdapter(Content::class.java, contentDs)
                .registerTypeAdapter(Settings::class.java, settingsDs)
                .addSerializationExclusionStrategy(strategy)
                .create()

        @Provides
        @JvmStatic
        @ApplicationScope
        fun provideExclusionStrategy(): ExclusionStrategy = FieldAnnotationExclusionStrategy()

        // Skips fields marked with InjectedField during serialization
        @Suppress("unused")
        class FieldAnnotationExclusionStrategy : ExclusionStrategy {
            // A null attribute yields false, so that field is kept. The strategy applies only to
            // serialization, so annotated fields are still filled when parsing.
            override fun shouldSkipField(f: FieldAttributes?): Boolean =f?.getAnnotation(InjectedField::class.java) != null

            override fun shouldSkipClass(clazz: Class<*>?): Boolean = false
        }
    }
}
