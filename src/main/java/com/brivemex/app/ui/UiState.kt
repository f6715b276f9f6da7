/*
 * Holds one immutable snapshot of the app's screen state: the backend client and its base URL, the
 * language, industry and scene lists, and separate groups of fields for glossary lookup, scene
 * generation, translation with history, realtime listening, daily slang, update checks,
 * suggestions, login and plan, payments, order verification, redeem codes and account changes.
 * Most groups follow one pattern: a typed input string, a Boolean busy or loading flag, a nullable
 * result, and a nullable error or message string. The defaults describe the first launch: no
 * client, empty lists, nothing loaded, no errors, logged out, and English as the only selected
 * language. Because every field is a val, any change means building a new instance.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import com.brivemex.app.data.SceneResponse
import com.brivemex.app.data.TranslateHistoryEntry
import com.brivemex.app.data.model.DailySlangResponse
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.Industry
import com.brivemex.app.data.model.Language
import com.brivemex.app.data.model.PlanInfo
import com.brivemex.app.data.model.Scene
import com.brivemex.app.data.model.TranslateResponse
import com.brivemex.app.data.model.VersionInfo

/**
 * Being a data class, copy() can replace just the fields a step touches and keep the rest, and
 * equals() compares every constructor property, so a changed field gives an unequal instance. Code
 * that reads api must handle null, because the default holds no client until one is set.
 */
data class UiState(
    val baseUrl: String = "https://api.example",
    val api: BriveMexApi? = null,
    val languages: List<Language> = emptyList(),
    val industries: List<Industry> = emptyList(),
    val scenes: List<Scene> = emptyList(),
    val aiConfigured: Boolean = false,
    val industryInput: String = "",
    val selectedLangs: List<String> = listOf("en"),
    val glossaryLoading: Boolean = false,
    val glossary: GlossaryResponse? = null,
    val glossaryError: String? = null,
    val sceneInput: String = "",
    val sceneLoading: Boolean = false,
    val sceneResult: SceneResponse? = null,
    val sceneError: String? = null,
    val translateTerm: String = "",
    val translateLoading: Boolean = false,
    val translateResult: TranslateResponse? = null,
    val translateError: String? = null,
    val translateHistory: List<TranslateHistoryEntry> = emptyList(),
    val metaError: String? = null,
    val metaLoading: Boolean = false,
    val checkUpdateLoading: Boolean = false,
    val versionInfo: VersionInfo? = null,
    val updateError: String? = null,
    val suggestionSending: Boolean = false,
    val suggestionDone: Boolean = false,
    val suggestionError: String? = null,
    val realtimeListening: Boolean = false,
    val realtimeSupported: Boolean = false,
    val realtimeTranscript: String = "",
    val realtimeResults: List<RealtimeEntry> = emptyList(),
    val realtimeAutoSpeak: Boolean = false,
    val realtimeAiOn: Boolean = false,
    val realtimeLoading: Boolean = false,
    val realtimeError: String? = null,
    val sourceLang: String = "",
    // daily slang
    val dailySlang: DailySlangResponse? = null,
    val slangBusy: Boolean = false,
    val slangError: String? = null,
    val slangExpanded: Boolean = false,
    val slangLang: String = "",
    // Auth / plan
    val loggedIn: Boolean = false,
    val username: String = "",
    val plan: PlanInfo? = null,
    val authBusy: Boolean = false,
    val authError: String? = null,
    val syncBusy: Boolean = false,
    // payments
    val checkoutUrl: String? = null,
    val checkoutError: String? = null,
    val checkoutBusy: Boolean = false,
    val checkoutProvider: String? = null,
    val payProviders: List<String> = emptyList(),
    val payBusy: Boolean = false,
    val payError: String? = null,
    val wechatPayParams: Map<String, String>? = null,
    val alipayPayUrl: String? = null,
    val orderInput: String = "",
    val orderVerifyBusy: Boolean = false,
    val orderVerifyMessage: String? = null,
    val redeemInput: String = "",
    val redeemBusy: Boolean = false,
    val redeemMessage: String? = null,
    val planRefreshing: Boolean = false,
    val planRefreshMessage: String? = null,
    // account management
    val changeBusy: Boolean = false,
    val changeMessage: String? = null,
    val forgotBusy: Boolean = false,
    val forgotMessage: String? = null,
    val payMessage: String? = null,
)
