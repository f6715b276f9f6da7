/*
 * Declares the server's HTTP endpoints as suspend Retrofit calls. They cover auth, metadata and
 * version, payment, sync, and language features such as scenes, translation, slang, speech and
 * glossary. ApiClient.create builds the implementation, so every call gets the bearer token and
 * JSON conversion configured there. Paths have no leading slash, so they resolve under the base
 * URL's own path rather than the host root.
 */
package com.brivemex.app.data

import com.brivemex.app.data.model.AfdianVerifyRequest
import com.brivemex.app.data.model.AfdianVerifyResponse
import com.brivemex.app.data.model.AlipayPayCreateResponse
import com.brivemex.app.data.model.AuthRequest
import com.brivemex.app.data.model.AuthResponse
import com.brivemex.app.data.model.ChangePasswordRequest
import com.brivemex.app.data.model.ChangePasswordResponse
import com.brivemex.app.data.model.CheckoutRequest
import com.brivemex.app.data.model.CheckoutResponse
import com.brivemex.app.data.model.DailySlangResponse
import com.brivemex.app.data.model.ForgotPasswordRequest
import com.brivemex.app.data.model.ForgotPasswordResponse
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.MeResponse
import com.brivemex.app.data.model.MetaResponse
import com.brivemex.app.data.model.PayChannelsResponse
import com.brivemex.app.data.model.PayCreateRequest
import com.brivemex.app.data.model.RedeemRequest
import com.brivemex.app.data.model.RedeemResponse
import com.brivemex.app.data.model.SuggestionResponse
import com.brivemex.app.data.model.SyncPullResponse
import com.brivemex.app.data.model.SyncPushRequest
import com.brivemex.app.data.model.TranslateResponse
import com.brivemex.app.data.model.TranslateTextRequest
import com.brivemex.app.data.model.TranslateTextResponse
import com.brivemex.app.data.model.VersionInfo
import com.brivemex.app.data.model.WechatPayCreateResponse
import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface BriveMexApi {

    /**
     * Register and login share the AuthRequest body and the AuthResponse result.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: AuthRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: AuthRequest): AuthResponse

    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): ForgotPasswordResponse

    @POST("api/auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): ChangePasswordResponse

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    @GET("api/meta")
    suspend fun meta(): MetaResponse

    @GET("api/version")
    suspend fun version(): VersionInfo

    /**
     * Despite the create path, this is a GET that returns the available payment channels and sends
     * no body.
     */
    @GET("api/pay/create")
    suspend fun payChannels(): PayChannelsResponse

    /**
     * The WeChat and Alipay calls take the same PayCreateRequest but return channel-specific
     * response types.
     */
    @POST("api/pay/wechat/create")
    suspend fun wechatPayCreate(@Body body: PayCreateRequest): WechatPayCreateResponse

    @POST("api/pay/alipay/create")
    suspend fun alipayPayCreate(@Body body: PayCreateRequest): AlipayPayCreateResponse

    @POST("api/checkout")
    suspend fun checkout(@Body body: CheckoutRequest): CheckoutResponse

    @POST("api/redeem")
    suspend fun redeem(@Body body: RedeemRequest): RedeemResponse

    /**
     * GET and POST share this path: the GET pulls the server's copy, and syncPush below sends
     * local data.
     */
    @GET("api/sync")
    suspend fun syncPull(): SyncPullResponse

    /**
     * The push reply is kept as a raw JsonObject with no typed model, so callers must read fields
     * by name.
     */
    @POST("api/sync")
    suspend fun syncPush(@Body body: SyncPushRequest): JsonObject

    @POST("api/afdian/verify")
    suspend fun afdianVerify(@Body body: AfdianVerifyRequest): AfdianVerifyResponse

    /**
     * SceneRequest, SceneResponse, TranslateRequest, TtsRequest and SuggestionRequest are not
     * imported, so they are resolved from this same package.
     */
    @POST("api/scene")
    suspend fun scene(@Body body: SceneRequest): SceneResponse

    @POST("api/translate-text")
    suspend fun translateText(@Body body: TranslateTextRequest): TranslateTextResponse

    /**
     * When lang is null, Retrofit leaves the query parameter out of the URL, and the server's
     * default applies.
     */
    @GET("api/slang/daily")
    suspend fun dailySlang(
        @Query("lang") lang: String? = null,
    ): DailySlangResponse

    @POST("api/translate")
    suspend fun translate(@Body body: TranslateRequest): TranslateResponse

    /** 返回音频字节（Body 由 ResponseBody 持有，调用方需读完并 close）。 */
    @POST("api/tts")
    @Streaming
    suspend fun tts(@Body body: TtsRequest): ResponseBody

    /**
     * The request lists the wanted languages for one industry, as defined in GlossaryRequest.
     */
    @POST("api/glossary")
    suspend fun glossary(@Body body: GlossaryRequest): GlossaryResponse

    @POST("api/suggestions")
    suspend fun suggestion(@Body body: SuggestionRequest): SuggestionResponse
}
