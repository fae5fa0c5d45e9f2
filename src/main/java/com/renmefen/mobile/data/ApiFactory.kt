package com.renmefen.mobile.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Je construis le client HTTP et la configuration Retrofit de l'application.
 */
object ApiFactory {

    /** Je désérialise avec des adaptateurs tolérants aux variations de format. */
    val moshi: Moshi = Moshi.Builder()
        .add(FlexibleDoubleAdapter())
        .add(HomeCardEntryAdapter())
        .add(TolerantMapAdapterFactory)
        .add(TolerantScalarAdapterFactory)
        .add(TolerantListAdapterFactory)
        .add(TolerantObjectAdapterFactory)
        .add(ServerModuleRegistryAdapterFactory)
        .add(KotlinJsonAdapterFactory())
        .build()

    // Délais bornés : la phase réseau reste courte et termine par un message lisible (voir ApiErrorMessages).
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)   // établissement de connexion
        .readTimeout(15, TimeUnit.SECONDS)      // temps maximum entre deux lectures
        .addInterceptor { chain ->
            // J'ai forcé JSON et la fermeture de connexion après chaque réponse.
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Connection", "close")
                .build()
            // This interceptor runs before the KrmHeaders one. header() replaces any existing
            // value, and "Connection: close" stops connection reuse, so every call opens a fresh
            // connection.
            chain.proceed(request)
        }
        // J'ai ajouté les en-têtes KRM de la cible publique.
        .addInterceptor(KrmHeaders.interceptor(KrmHeaders.Target.Public))
        .build()

    /**
     * Each call builds a new Retrofit, but all of them share one client and one Moshi, so timeouts
     * and headers are identical.
     */
    private fun retrofit(rawBaseUrl: String): Retrofit {
        // J'ai fait passer l'adresse par la réécriture propre à l'émulateur.
        var url = Emulator.rewrite(rawBaseUrl)
        if (!url.endsWith("/")) url += "/"                  // baseUrl doit finir par "/"
        // baseUrl() throws IllegalArgumentException for an unparsable address, so a bad configured
        // URL fails here rather than at request time.
        return Retrofit.Builder().baseUrl(url).client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    /**
     * There is no caching, so every call creates a new proxy.
     */
    fun directory(baseUrl: String): DirectoryApi = retrofit(baseUrl).create(DirectoryApi::class.java)

    fun instance(baseUrl: String): InstanceApi = retrofit(baseUrl).create(InstanceApi::class.java)
}
