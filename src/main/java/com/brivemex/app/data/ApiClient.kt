/*
 * Builds Retrofit implementations of BriveMexApi that share one OkHttp client and one JSON
 * configuration. Each request first passes the token interceptor, which reads
 * AuthStoreHolder.token when the call is made and adds a Bearer Authorization header when the
 * token is set. It then passes the basic logging interceptor.
 */
package com.brivemex.app.data

import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    private const val JSON = "application/json"

    /**
     * Response fields the models lack are skipped, and fields left at their default values are
     * still written into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // The token is read on every request, so a login or logout that updates
            // AuthStoreHolder takes effect without rebuilding the client.
            val token = AuthStoreHolder.token
            val newReq = if (!token.isNullOrEmpty()) {
                request.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            } else {
                request
            }
            chain.proceed(newReq)
        })
        .addInterceptor(logging)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    fun create(baseUrl: String): BriveMexApi {
        // Retrofit rejects a base URL without a trailing slash, so "host/v1" becomes "host/v1/".
        val normalized = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val retrofit = Retrofit.Builder()
            .baseUrl(normalized)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(JSON.toMediaType()))
            .build()
        return retrofit.create(BriveMexApi::class.java)
    }
}
