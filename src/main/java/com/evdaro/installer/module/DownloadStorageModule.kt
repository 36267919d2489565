package com.evdaro.installer.module

import com.evdaro.installer.api.DeviceApi
import com.evdaro.installer.config.MobileIdUrls
import com.evdaro.w.installer.dispatch.ProgressInterceptor
import com.evdaro.w.installer.model.Preferences
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import javax.inject.Named

/**
 * The download client of the device API, one per DownloadService injection.
 */
@Module
class DownloadStorageModule {
    @Provides
    @DatabaseScope
    fun provideOkHttpClient(interceptor: ProgressInterceptor): OkHttpClient =
        OkHttpClient.Builder().addNetworkInterceptor(interceptor).build()

    @Provides
    @DatabaseScope
    fun provideRetrofit(okHttpClient: OkHttpClient, preferences: Preferences): Retrofit =
        Retrofit.Builder().baseUrl(MobileIdUrls.getBaseUrl(preferences.serverEnvironment))
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    @Provides
    @DatabaseScope
    @Named(MobileIdUrls.CLIENT_LARGE)
    fun provideApiService(retrofit: Retrofit): DeviceApi = retrofit.create(DeviceApi::class.java)
}
