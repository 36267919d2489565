package com.evdaro.installer.module

import android.content.Context
import com.evdaro.installer.api.DeviceApi
import com.evdaro.installer.config.MobileIdUrls
import com.evdaro.installer.di.ApplicationScope
import com.evdaro.w.installer.model.Preferences
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import okhttp3.Cache
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Named

/**
 * The JSON client of the device API, one per ApplicationScope component.
 */
@Module
class HttpModule {
    @Provides
    @ApplicationScope
    fun provideCertificatePinner(preferences: Preferences): CertificatePinner = CertificatePinner.Builder().build()

    @Provides
    @ApplicationScope
    fun provideCache(context: Context): Cache = Cache(context.cacheDir, MobileIdUrls.TEN_MEGABYTES)

    @Provides
    @ApplicationScope
    fun provideOkHttpClient(cache: Cache, pinner: CertificatePinner, context: Context): OkHttpClient =
        OkHttpClient.Builder().cache(cache).certificatePinner(pinner).build()

    @Provides
    @ApplicationScope
    fun provideRetrofit(gson: Gson, pinner: CertificatePinner, okHttpClient: OkHttpClient, preferences: Preferences): Retrofit =
        Retrofit.Builder().baseUrl(MobileIdUrls.getBaseUrl(preferences.serverEnvironment))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    @Provides
    @ApplicationScope
    @Named(MobileIdUrls.CLIENT_JSON)
    fun provideApiService(retrofit: Retrofit): DeviceApi = retrofit.create(DeviceApi::class.java)
}
