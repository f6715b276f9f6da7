/*
 * Holds the app's whole screen state in one immutable UiState behind a StateFlow, and turns UI
 * actions into state updates plus background requests on viewModelScope. Each action follows the
 * same pattern: check the input, take a snapshot of the state, set a busy or loading flag, then
 * launch a coroutine that writes the result or an error back with copy(). Network work uses the
 * client kept in state.api, which loadMeta builds. Glossary, scene and single-term lookups fall
 * back to the bundled offline dictionary when there is no client or no login. Login state lives in
 * three places that must stay in step: AuthStore, AuthStoreHolder.token and the loggedIn, username
 * and plan fields of UiState.
 */
package com.brivemex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivemex.app.data.ApiClient
import com.brivemex.app.data.AuthStore
import com.brivemex.app.data.AuthStoreHolder
import com.brivemex.app.data.OffIndustry
import com.brivemex.app.data.OffScene
import com.brivemex.app.data.OfflineDictLoader
import com.brivemex.app.data.SceneResponse
import com.brivemex.app.data.SuggestionRequest
import com.brivemex.app.data.TranslateHistoryRepository
import com.brivemex.app.data.TranslationCache
import com.brivemex.app.data.model.AfdianVerifyRequest
import com.brivemex.app.data.model.ApiError
import com.brivemex.app.data.model.AuthRequest
import com.brivemex.app.data.model.ChangePasswordRequest
import com.brivemex.app.data.model.CheckoutRequest
import com.brivemex.app.data.model.ForgotPasswordRequest
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.GlossarySentence
import com.brivemex.app.data.model.GlossaryTerm
import com.brivemex.app.data.model.Language
import com.brivemex.app.data.model.PayCreateRequest
import com.brivemex.app.data.model.PlanInfo
import com.brivemex.app.data.model.RedeemRequest
import com.brivemex.app.data.model.SyncHistoryItem
import com.brivemex.app.data.model.SyncPushRequest
import com.brivemex.app.data.model.TranslateResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.io.IOException

/**
 * One instance backs every tab: translation, glossary, scenes, realtime speech, account, payment,
 * sync and update checks. Every write replaces _state.value with a copy, so concurrent coroutines
 * each read the latest value just before they write.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Local translation history. Its add, remove and load calls return the list that is then
     * copied into translateHistory.
     */
    internal val historyRepo = TranslateHistoryRepository(application)
    /**
     * Persisted login data. Its isLoggedIn() check decides between the online and offline paths
     * throughout this class.
     */
    internal val authStore = AuthStore(application)
    /**
     * Local store of term-to-translations entries. pushCloudHistory uploads it and
     * pullCloudHistory refills it.
     */
    internal val translationCache = TranslationCache(application)

    /**
     * Kept internal rather than private, so code outside this class in the same module can read
     * and replace the state. The UI only sees the read-only view below.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    init {
        // Loads the offline dictionary first, so it is ready before any offline fallback can run.
        OfflineDictLoader.load(getApplication())
        // Seeds the first state from persisted data, so a returning user sees history, name and
        // cached plan before any request finishes.
        _state.value = _state.value.copy(
            translateHistory = historyRepo.load(),
            loggedIn = authStore.isLoggedIn(),
            username = authStore.username,
            plan = authStore.cachedPlanInfo(),
        )
        // 把登录 token 推给全局 holder。
        AuthStoreHolder.token = authStore.token
        // refreshMe is only started for a stored login. It runs before loadMeta, so it builds its
        // own client from the default baseUrl.
        if (authStore.isLoggedIn()) {
            refreshMe()
        }
        // loadMeta sets state.api before it launches its request, so loadDailySlang on the next
        // line finds a client. If meta then fails, the offline lists are used and api is kept.
        loadMeta()
        // 启动即拉每日小知识
        loadDailySlang()
    }

    /** 刷新当前会话的用户信息/会员状态。 */
    internal fun refreshMe() {
        // If loadMeta has not run yet, a throwaway client is built from baseUrl for this one call
        // and is not saved into state.
        val api = _state.value.api ?: ApiClient.create(_state.value.baseUrl)
        viewModelScope.launch {
            refreshMe(api)
        }
    }

    fun setBaseUrl(url: String) {
        // Surrounding spaces and every trailing slash are removed, so a value ending in two
        // slashes loses both of them.
        val trimmed = url.trim().trimEnd('/')
        // An input that is blank after trimming is ignored, and the current baseUrl and client
        // stay in place.
        if (trimmed.isEmpty()) return
        _state.value = _state.value.copy(baseUrl = trimmed)
        // Changing the address rebuilds the client and reloads the meta data from the new server.
        loadMeta()
    }

    fun loadMeta() {
        val base = _state.value
        // A new client is built on every call, even if baseUrl is unchanged, and it replaces the
        // one in state.
        val api = ApiClient.create(base.baseUrl)
        // Old glossary, translate and meta errors are cleared, so errors from a previous server do
        // not remain on screen.
        _state.value = base.copy(
            api = api,
            glossaryError = null,
            translateError = null,
            metaError = null,
            metaLoading = true,
        )
        viewModelScope.launch {
            // The view model itself is passed in, so the launched helper can update state and use
            // the offline lists.
            loadMeta(api, this@MainViewModel)
        }
    }

    // ── 每日小知识 ──────────────────────────────────────────────────────────
    fun loadDailySlang() {
        val base = _state.value
        // A call made while a request is in flight is dropped; the request reloads when the
        // language changed meanwhile.
        if (base.slangBusy) return
        // Without a client nothing happens, and slangBusy stays false, so a later call can still
        // start.
        val api = base.api ?: return
        // The busy flag is set synchronously, before launching, so a second call in the same frame
        // hits the guard above.
        _state.value = base.copy(slangBusy = true, slangError = null)
        viewModelScope.launch {
            // base is the snapshot from before slangBusy was set; its slangLang is the language
            // this request loads.
            loadDailySlang(api, base, this@MainViewModel)
            // A language picked while this request ran is loaded now.
            if (_state.value.slangLang != base.slangLang) loadDailySlang()
        }
    }

    /**
     * Picking the current language again is a no-op, so it does not trigger a reload.
     */
    fun setSlangLang(code: String) {
        if (_state.value.slangLang == code) return
        // The card is collapsed first, so the new language's entry is not shown expanded.
        _state.value = _state.value.copy(slangExpanded = false, slangLang = code)
        loadDailySlang()
    }

    fun setSlangExpanded(expanded: Boolean) {
        _state.value = _state.value.copy(slangExpanded = expanded)
    }

    /**
     * Builds a fixed list of nine languages each time it is called; the list is not stored in
     * state.
     */
    internal fun defaultLanguages(): List<Language> = listOf(
        Language("zh", "中文", "中文", "🇨🇳"),
        Language("en", "英文", "English", "🇬🇧"),
        Language("fr", "法语", "Français", "🇫🇷"),
        Language("ja", "日语", "日本語", "🇯🇵"),
        Language("ko", "韩语", "한국어", "🇰🇷"),
        Language("it", "意大利语", "Italiano", "🇮🇹"),
        Language("es", "西班牙语", "Español", "🇪🇸"),
        Language("id", "印尼语", "Bahasa Indonesia", "🇮🇩"),
        Language("yue", "粤语", "粵語", "🇭🇰"),
    )

    fun setIndustryInput(value: String) {
        _state.value = _state.value.copy(industryInput = value)
    }

    fun setSelectedLang(code: String) {
        // Replaces the whole selection with this one code. toggleLang, by contrast, adds or
        // removes a single entry.
        _state.value = _state.value.copy(selectedLangs = listOf(code))
    }

    fun setTranslateTerm(value: String) {
        _state.value = _state.value.copy(translateTerm = value)
    }

    // ── 场景速解 ───────────────────────────────────────────────────────────
    fun setSceneInput(value: String) {
        _state.value = _state.value.copy(sceneInput = value)
    }

    fun generateScene() {
        // The snapshot is taken before the loading flags are set and is passed on unchanged, so
        // later steps use this sceneInput and selectedLangs.
        val base = _state.value
        val api = base.api
        // Blank input sets an error and returns before the loading flag is set, so no spinner
        // appears.
        if (base.sceneInput.isBlank()) {
            _state.value = base.copy(sceneError = "请选择或输入场景")
            return
        }
        // The old result is cleared now, so the previous scene is not shown next to the new
        // spinner.
        _state.value = base.copy(sceneLoading = true, sceneError = null, sceneResult = null)
        viewModelScope.launch {
            // The login check runs inside the coroutine, so a logout between the tap and this
            // point still leads to the offline path.
            if (api == null || !authStore.isLoggedIn()) {
                offlineScene(base)
                return@launch
            }
            // Any online failure falls back to the offline dictionary; a 401 logs out instead.
            generateScene(api, base)
        }
    }

    /**
     * Results are written with _state.value.copy rather than base.copy, so edits made meanwhile
     * are kept; base only supplies the input and languages.
     */
    internal fun offlineScene(base: UiState) {
        val dict = OfflineDictLoader.load(getApplication())
        val match = OfflineDictLoader.matchScene(dict, base.sceneInput)
        // No offline match ends loading with an error that asks the user to go online.
        if (match == null) {
            _state.value = _state.value.copy(sceneLoading = false, sceneError = "离线词库未收录该场景，请联网生成")
            return
        }
        _state.value = _state.value.copy(
            sceneLoading = false,
            sceneResult = buildSceneResponse(match, base.selectedLangs),
        )
    }

    fun generateGlossary() {
        // Same flow as generateScene, but keyed on industryInput and writing to the glossary
        // fields.
        val base = _state.value
        val api = base.api
        if (base.industryInput.isBlank()) {
            _state.value = base.copy(glossaryError = "请输入行业信息")
            return
        }
        _state.value = base.copy(glossaryLoading = true, glossaryError = null, glossary = null)
        viewModelScope.launch {
            if (api == null || !authStore.isLoggedIn()) {
                offlineGlossary(base)
                return@launch
            }
            generateGlossary(api, base)
        }
    }

    /**
     * Mirrors offlineScene; matchIndustry picks the dictionary entry for the typed industry text.
     */
    internal fun offlineGlossary(base: UiState) {
        val dict = OfflineDictLoader.load(getApplication())
        val match = OfflineDictLoader.matchIndustry(dict, base.industryInput)
        if (match == null) {
            _state.value = _state.value.copy(glossaryLoading = false, glossaryError = "离线词库未收录该行业，请联网生成")
            return
        }
        _state.value = _state.value.copy(
            glossaryLoading = false,
            glossary = buildGlossaryResponse(match, base.selectedLangs),
        )
    }

    /**
     * Turns a dictionary industry into the same response shape the server returns, so the UI shows
     * both the same way.
     */
    private fun buildGlossaryResponse(match: OffIndustry, langs: List<String>): GlossaryResponse {
        // count and sentenceCount are the list sizes; for example, 12 terms and 5 sentences give
        // count 12 and sentenceCount 5.
        return GlossaryResponse(
            industry = match.name,
            matchedLocalIndustry = true,
            source = "offline",
            langs = langs,
            count = match.terms.size,
            sentenceCount = match.sentences.size,
            note = "离线词库（无需网络）",
            terms = match.terms.map {
                // Fields are passed in constructor order: English, Chinese, the translations map,
                // then the phonetics map.
                GlossaryTerm(it.en, it.zh, it.translations, it.phonetics)
            },
            sentences = match.sentences.map {
                GlossarySentence(it.en, it.zh, it.translations, it.phonetics)
            },
        )
    }

    /**
     * Scene version of buildGlossaryResponse. An entry without its own emoji gets a default book
     * icon.
     */
    private fun buildSceneResponse(match: OffScene, langs: List<String>): SceneResponse {
        return SceneResponse(
            scene = match.name,
            emoji = match.emoji ?: "📖",
            matchedLocalScene = true,
            source = "offline",
            langs = langs,
            count = match.terms.size,
            sentenceCount = match.sentences.size,
            note = "离线词库（无需网络）",
            terms = match.terms.map { GlossaryTerm(it.en, it.zh, it.translations, it.phonetics) },
            sentences = match.sentences.map { GlossarySentence(it.en, it.zh, it.translations, it.phonetics) },
        )
    }

    fun translate() {
        val base = _state.value
        // Trimming here lets an input of only spaces be reported as empty instead of being sent.
        val term = base.translateTerm.trim()
        if (term.isEmpty()) {
            _state.value = base.copy(translateError = "请输入要翻译的词汇")
            return
        }
        // A blank industry field becomes null, which queryFromGlossary reads as "no industry
        // context".
        val industryCtx = base.industryInput.trim().takeIf { it.isNotBlank() }
        queryFromGlossary(term = term, industry = industryCtx)
    }

    /**
     * 查询单个词汇：登录且已连接服务器时走 AI 翻译，否则使用离线词典。
     * industry 为空时取当前行业输入作为上下文。
     */
    fun queryFromGlossary(term: String, industry: String?) {
        // The snapshot supplies api, login-independent settings and selectedLangs for the launched
        // work.
        val base = _state.value
        val t = term.trim()
        // Unlike translate(), an empty term here returns quietly without setting an error.
        if (t.isEmpty()) return
        // The fallback to industryInput happens only for null; a caller passing an empty string
        // keeps that empty string as the context.
        val industryCtx: String? = industry ?: base.industryInput.trim().takeIf { it.isNotBlank() }
        // The trimmed term is written back into the input, so the field shows exactly what was
        // looked up.
        _state.value = base.copy(translateTerm = t, translateLoading = true, translateError = null, translateResult = null)
        viewModelScope.launch {
            // api is read from the pre-launch snapshot, so a client rebuilt by loadMeta in the
            // meantime is not used for this query.
            val api = base.api
            if (api != null && authStore.isLoggedIn()) {
                // Online with the selected languages; any failure falls back to the offline
                // dictionary.
                queryFromGlossary(base, t, industryCtx)
                return@launch
            }
            offlineTranslate(t, base)
        }
    }

    internal fun offlineTranslate(term: String, base: UiState) {
        val dict = OfflineDictLoader.load(getApplication())
        // searchTerm does the lookup; null means the term is not in the offline dictionary.
        val match = OfflineDictLoader.searchTerm(dict, term)
        if (match == null) {
            _state.value = _state.value.copy(
                translateLoading = false,
                translateError = if (authStore.isLoggedIn()) {
                    "离线词库未收录该词"
                } else {
                    "离线词库未收录该词；登录后可联网 AI 查询"
                },
            )
            return
        }
        // Converts the dictionary entry into a TranslateResponse. It has no definitions, and the
        // single phonetic is the "en" entry or empty.
        val response = TranslateResponse(
            term = match.en,
            text = match.zh,
            phonetic = match.phonetics["en"].orEmpty(),
            definitions = emptyList(),
            langs = base.selectedLangs,
            translations = match.translations,
            phonetics = match.phonetics,
            note = "离线词典（无需网络）· ${match.zh}",
        )
        _state.value = _state.value.copy(
            translateLoading = false,
            translateResult = response,
        )
        // In this path, history is written only after an offline hit; a miss is not recorded.
        recordTranslate(term)
    }

    internal fun recordTranslate(term: String) {
        // Blank terms are not added to history.
        if (term.isBlank()) return
        // The repository persists the term and returns the updated list, which becomes the new
        // state.
        _state.value = _state.value.copy(translateHistory = historyRepo.add(term))
    }

    fun removeFromTranslateHistory(term: String) {
        // The repository's returned list replaces the shown history.
        _state.value = _state.value.copy(translateHistory = historyRepo.remove(term))
    }

    fun clearTranslateHistory() {
        // The stored history is cleared first, then the shown list is emptied, so both stay in
        // step.
        historyRepo.clear()
        _state.value = _state.value.copy(translateHistory = emptyList())
    }

    fun setRealtimeSupported(supported: Boolean) {
        _state.value = _state.value.copy(realtimeSupported = supported)
    }

    fun setRealtimeListening(listening: Boolean) {
        // Starting to listen clears the last error; stopping keeps it visible.
        _state.value = _state.value.copy(
            realtimeListening = listening,
            realtimeError = if (listening) null else _state.value.realtimeError,
        )
    }

    fun setRealtimeAutoSpeak(enabled: Boolean) {
        _state.value = _state.value.copy(realtimeAutoSpeak = enabled)
    }

    fun setRealtimeAiOn(enabled: Boolean) {
        _state.value = _state.value.copy(realtimeAiOn = enabled)
    }

    fun setRealtimeTranscript(text: String) {
        _state.value = _state.value.copy(realtimeTranscript = text)
    }

    fun setSourceLang(code: String) {
        _state.value = _state.value.copy(sourceLang = code)
    }

    /** Adds or removes one target language of the realtime tab. */
    fun toggleLang(code: String) {
        val langs = _state.value.selectedLangs
        // Removing drops the first matching code and adding appends to the end. Toggling ["en"]
        // with "en" leaves an empty list, which is allowed.
        _state.value = _state.value.copy(selectedLangs = if (code in langs) langs - code else langs + code)
    }

    /**
     * 一句话识别完成后调用：开启 AI 且已登录时联网理解，否则查离线词库，
     * 结果追加到 segments 列表。
     */
    fun commitRealtimeUtterance(text: String) {
        // The snapshot is taken before the live line is cleared and is the state handed to the
        // launched work.
        val base = _state.value
        val trimmed = text.trim()
        // Whitespace-only recognition results are dropped without touching state.
        if (trimmed.isEmpty()) return
        // 先清空 live 行，结果列表接管显示。
        _state.value = base.copy(realtimeTranscript = "", realtimeLoading = true, realtimeError = null)

        viewModelScope.launch {
            // base still has the old realtimeTranscript, since the clearing copy above was built
            // from it.
            commitRealtimeUtterance(base, trimmed)
        }
    }

    fun clearRealtimeResults() {
        // Clears the live line, all results and the error; the language and AI settings stay.
        _state.value = _state.value.copy(
            realtimeTranscript = "",
            realtimeResults = emptyList(),
            realtimeError = null,
        )
    }

    fun clearGlossaryError() {
        _state.value = _state.value.copy(glossaryError = null)
    }

    fun clearTranslateError() {
        _state.value = _state.value.copy(translateError = null)
    }

    fun clearErrors() {
        // Clears seven error fields. slangError, realtimeError, checkoutError, payError and the
        // change or forgot messages keep their values.
        _state.value = _state.value.copy(
            glossaryError = null,
            sceneError = null,
            translateError = null,
            metaError = null,
            updateError = null,
            suggestionError = null,
            authError = null,
        )
    }

    fun clearAuthError() {
        _state.value = _state.value.copy(authError = null)
    }

    // ── 账号 ──────────────────────────────────────────────────────────────────
    fun login(username: String, password: String) {
        // The username is trimmed but the password is sent exactly as typed.
        val u = username.trim()
        if (u.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(authError = "请输入用户名和密码")
            return
        }
        // authBusy is set before launching, and every path in the coroutine resets it.
        _state.value = _state.value.copy(authBusy = true, authError = null)
        viewModelScope.launch {
            try {
                // The client is read when the coroutine runs. If it is missing, the thrown message
                // reaches the UI through friendlyError's else branch.
                val resp = (_state.value.api
                    ?: throw Exception("未连接到服务器"))
                    .login(AuthRequest(username = u, password = password))
                // Missing user fields fall back to the typed name and the "free" plan, with no
                // expiry.
                applyAuth(resp.token, resp.user?.username ?: u, resp.user?.plan ?: "free", resp.user?.paidUntil)
                // Upload comes after applyAuth, because pushCloudHistory returns early unless the
                // store reports a login.
                pushCloudHistory()
                _state.value = _state.value.copy(authBusy = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(authBusy = false, authError = friendlyError(e))
            }
        }
    }

    fun register(username: String, password: String) {
        val u = username.trim()
        // The length checks count characters after trimming the username; the password is checked
        // untrimmed.
        if (u.length < 2) { _state.value = _state.value.copy(authError = "用户名至少 2 个字符"); return }
        if (password.length < 6) { _state.value = _state.value.copy(authError = "密码至少 6 位"); return }
        _state.value = _state.value.copy(authBusy = true, authError = null)
        viewModelScope.launch {
            try {
                val resp = (_state.value.api
                    ?: throw Exception("未连接到服务器"))
                    .register(AuthRequest(username = u, password = password))
                // Same handling as login: the account is stored and local history is uploaded.
                applyAuth(resp.token, resp.user?.username ?: u, resp.user?.plan ?: "free", resp.user?.paidUntil)
                pushCloudHistory()
                _state.value = _state.value.copy(authBusy = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(authBusy = false, authError = friendlyError(e))
            }
        }
    }

    /**
     * Writes the session to the persistent store, then the global holder, then UI state, so all
     * three agree before refreshMe asks the server.
     */
    private fun applyAuth(token: String, username: String, plan: String, paidUntil: String?) {
        authStore.token = token
        authStore.username = username
        authStore.plan = plan
        authStore.paidUntil = paidUntil
        AuthStoreHolder.token = token
        _state.value = _state.value.copy(
            loggedIn = true,
            username = username,
            plan = PlanInfo(plan = plan, paidActive = plan == "paid" &&
                (paidUntil == null || authStore.isPaidUntilValid(paidUntil)), paidUntil = paidUntil),
        )
        // The server's own user record then replaces the locally built plan.
        refreshMe()
    }

    fun logout() {
        // Clears the stored session and the holder token before the state update, so later
        // requests start without a token.
        authStore.clear()
        AuthStoreHolder.token = null
        _state.value = _state.value.copy(
            realtimeAiOn = false,
            dailySlang = null,
            slangExpanded = false,
            loggedIn = false,
            username = "",
            plan = null,
        )
        // Reloads the daily card for the logged-out state; the call is dropped if a slang request
        // is already in flight.
        loadDailySlang()
    }

    // ── 会员 ──────────────────────────────────────────────────────────────────
    fun refreshPlan() = refreshMe()

    /** 刷新会员状态，并在界面上显示刷新进度与错误。 */
    fun refreshPlanUi() {
        // A refresh already running makes further taps no-ops.
        if (_state.value.planRefreshing) return
        val api = _state.value.api
        // Without a client, only a message is shown and planRefreshing is left unset.
        if (api == null) {
            _state.value = _state.value.copy(planRefreshMessage = "未连接到服务器")
            return
        }
        _state.value = _state.value.copy(planRefreshing = true, planRefreshMessage = null)
        viewModelScope.launch {
            refreshPlanUi(api)
        }
    }

    /** 发起 Pro 开通的收银请求。 */
    fun startCheckout(months: Int) {
        // Without a client the call returns with no message; a logged-out user gets checkoutError
        // instead.
        val api = _state.value.api ?: return
        if (!authStore.isLoggedIn()) {
            _state.value = _state.value.copy(checkoutError = "请先登录后再开通 Pro")
            return
        }
        // The previous URL is cleared first, so an old checkout link is not opened again while the
        // new one loads.
        _state.value = _state.value.copy(checkoutUrl = null, checkoutError = null, checkoutBusy = true)
        viewModelScope.launch {
            try {
                val resp = api.checkout(CheckoutRequest(months = months))
                _state.value = _state.value.copy(
                    checkoutBusy = false,
                    checkoutUrl = resp.url,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(checkoutBusy = false, checkoutError = friendlyError(e))
            }
        }
    }

    fun clearCheckout() {
        _state.value = _state.value.copy(checkoutUrl = null, checkoutError = null)
    }

    /** 拉取后端可用支付通道。 */
    fun loadPayProviders() {
        // Failures leave payProviders unchanged; the comment below says that keeps the buttons
        // disabled.
        val api = _state.value.api ?: return
        viewModelScope.launch {
            try {
                val providers = api.payChannels()
                _state.value = _state.value.copy(payProviders = providers.providers)
            } catch (e: Exception) {
                // 拉取失败时按钮保持禁用，不弹错。
            }
        }
    }

    /** 向指定支付通道请求支付链接。 */
    fun requestPay(provider: String, months: Int) {
        // Same guards as startCheckout, but errors go to payError.
        val api = _state.value.api ?: return
        if (!authStore.isLoggedIn()) {
            _state.value = _state.value.copy(payError = "请先登录后再支付")
            return
        }
        _state.value = _state.value.copy(payBusy = true, payError = null)
        viewModelScope.launch {
            try {
                // WeChat answers with SDK params, Alipay with a URL to open.
                _state.value = if (provider == "wechat") {
                    val resp = api.wechatPayCreate(PayCreateRequest(months = months))
                    // The copy is built from _state.value after the await, so changes made during
                    // the request are kept.
                    _state.value.copy(payBusy = false, wechatPayParams = resp.params)
                } else {
                    val resp = api.alipayPayCreate(PayCreateRequest(months = months))
                    _state.value.copy(payBusy = false, alipayPayUrl = resp.url)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(payBusy = false, payError = friendlyError(e))
            }
        }
    }

    fun clearPayRequest() {
        // Resets the busy flag and both pending payment results; payError and payMessage stay as
        // they are.
        _state.value = _state.value.copy(
            payBusy = false, wechatPayParams = null, alipayPayUrl = null,
        )
    }

    fun setPayMessage(msg: String) {
        _state.value = _state.value.copy(payMessage = msg)
    }

    /** 强制退出登录并提示。 */
    internal fun forceLogout(message: String) {
        authStore.clear()
        AuthStoreHolder.token = null
        _state.value = _state.value.copy(
            realtimeAiOn = false,
            dailySlang = null,
            slangExpanded = false,
            loggedIn = false,
            username = "",
            plan = null,
            authError = message,
        )
        loadDailySlang()
    }

    // ── 爱发电 ────────────────────────────────────────────────────────────────
    fun setOrderInput(value: String) {
        _state.value = _state.value.copy(orderInput = value)
    }

    fun setRedeemInput(value: String) {
        _state.value = _state.value.copy(redeemInput = value)
    }

    fun redeemProCode() {
        val base = _state.value
        // Without a client the call returns quietly; an empty code gets a message instead.
        val api = base.api ?: return
        val code = base.redeemInput.trim()
        if (code.isEmpty()) {
            _state.value = base.copy(payMessage = "请输入兑换码")
            return
        }
        // The previous message is cleared when the request starts, so only this result is shown.
        _state.value = base.copy(redeemBusy = true, payMessage = null)
        viewModelScope.launch {
            try {
                val r = api.redeem(RedeemRequest(code = code))
                // r.ok decides between success and an invalid code; HTTP or network failures go to
                // the catch below.
                if (r.ok) {
                    _state.value = _state.value.copy(
                        redeemBusy = false,
                        redeemInput = "",
                        payMessage = "兑换成功，Pro 已开通/续费。",
                    )
                    // On success the plan is reloaded from the server to show the new expiry.
                    refreshMe()
                } else {
                    _state.value = _state.value.copy(
                        redeemBusy = false,
                        payMessage = "这个兑换码无效或已用完。",
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(redeemBusy = false, payMessage = friendlyError(e))
            }
        }
    }

    fun verifyAfdianOrder() {
        val base = _state.value
        // Follows the same steps as redeemProCode, but for an order number and its own busy and
        // message fields.
        val api = base.api ?: return
        val orderNo = base.orderInput.trim()
        if (orderNo.isEmpty()) {
            _state.value = base.copy(orderVerifyMessage = "请输入爱发电订单号")
            return
        }
        _state.value = base.copy(orderVerifyBusy = true, orderVerifyMessage = null)
        viewModelScope.launch {
            try {
                val result = api.afdianVerify(
                    AfdianVerifyRequest(orderNo = orderNo),
                )
                if (result.ok) {
                    // The expiry comes from the plan in the verify response, not from refreshMe.
                    val expire = result.plan?.paidUntil
                    _state.value = _state.value.copy(
                        orderVerifyBusy = false,
                        orderInput = "",
                        orderVerifyMessage = if (result.note != null) {
                            "${result.note}${if (expire != null) "，到期 $expire" else ""}"
                        } else "已开通/续费 Pro，到期：$expire",
                    )
                    refreshMe()
                } else {
                    _state.value = _state.value.copy(
                        orderVerifyBusy = false,
                        orderVerifyMessage = result.note ?: "订单号无效或未开通",
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(orderVerifyBusy = false, orderVerifyMessage = friendlyError(e))
            }
        }
    }

    // ── 改密 / 忘记密码 ─────────────────────────────────────────────────────────
    fun clearChangeMessage() {
        _state.value = _state.value.copy(changeMessage = null)
    }

    fun clearForgotMessage() {
        _state.value = _state.value.copy(forgotMessage = null)
    }

    fun changePassword(current: String, newPwd: String, confirm: String) {
        // Only the new password's length and confirmation are checked locally; current is sent as
        // typed.
        if (newPwd.length < 6) {
            _state.value = _state.value.copy(changeMessage = "新密码至少 6 位"); return
        }
        if (newPwd != confirm) {
            _state.value = _state.value.copy(changeMessage = "两次输入的新密码不一致"); return
        }
        _state.value = _state.value.copy(changeBusy = true, changeMessage = null)
        viewModelScope.launch {
            try {
                val api = _state.value.api ?: throw Exception("未连接到服务器")
                val r = api.changePassword(ChangePasswordRequest(current, newPwd))
                if (r.ok) {
                    // A non-empty token in the reply replaces the stored session token in both the
                    // store and the holder.
                    r.token?.takeIf { it.isNotEmpty() }?.let {
                        authStore.token = it
                        AuthStoreHolder.token = it
                    }
                    _state.value = _state.value.copy(changeBusy = false, changeMessage = "密码修改成功")
                } else {
                    // A rejected change is thrown as a plain Exception, so it reaches the second
                    // catch and shows note or the default text.
                    throw Exception(r.note ?: "修改失败")
                }
            } catch (e: HttpException) {
                // A 401 ends the session through forceLogout, and the change message below is
                // still set.
                if (e.code() == 401) forceLogout("登录已过期，请重新登录")
                val msg = e.response()?.errorBody()?.string()
                    ?.let { runCatching { Json.decodeFromString(ApiError.serializer(), it).error }.getOrNull() }
                _state.value = _state.value.copy(changeBusy = false, changeMessage = msg ?: friendlyError(e))
            } catch (e: Exception) {
                _state.value = _state.value.copy(changeBusy = false, changeMessage = friendlyError(e))
            }
        }
    }

    fun forgotPassword(username: String, code: String, newPwd: String, confirm: String) {
        // Same local checks as changePassword.
        if (newPwd.length < 6) {
            _state.value = _state.value.copy(forgotMessage = "新密码至少 6 位"); return
        }
        if (newPwd != confirm) {
            _state.value = _state.value.copy(forgotMessage = "两次输入的新密码不一致"); return
        }
        _state.value = _state.value.copy(forgotBusy = true, forgotMessage = null)
        viewModelScope.launch {
            try {
                val api = _state.value.api ?: throw Exception("未连接到服务器")
                // Username and code are trimmed; the new password is sent unchanged.
                val r = api.forgotPassword(ForgotPasswordRequest(username.trim(), code.trim(), newPwd))
                if (r.ok) {
                    _state.value = _state.value.copy(forgotBusy = false, forgotMessage = "密码已重置，请用新密码登录")
                } else {
                    throw Exception(r.note ?: "重置失败")
                }
            } catch (e: HttpException) {
                val msg = e.response()?.errorBody()?.string()
                    ?.let { runCatching { Json.decodeFromString(ApiError.serializer(), it).error }.getOrNull() }
                _state.value = _state.value.copy(forgotBusy = false, forgotMessage = msg ?: friendlyError(e))
            } catch (e: Exception) {
                _state.value = _state.value.copy(forgotBusy = false, forgotMessage = friendlyError(e))
            }
        }
    }

    // ── 云同步 ────────────────────────────────────────────────────────────────
    fun pushCloudHistory() {
        // Nothing is sent without a client or a login.
        val api = _state.value.api ?: return
        if (!authStore.isLoggedIn()) return
        viewModelScope.launch {
            try {
                // Each history term becomes a "translate" item and each cache entry a "cache"
                // item; 2 terms plus 1 cache entry give 3 items in one push.
                val history = historyRepo.load().map { SyncHistoryItem(type = "translate", source = it.term) }
                val caches = translationCache.all().map { (term, translations) ->
                    SyncHistoryItem(type = "cache", source = term, translations = translations)
                }
                val items = history + caches
                // With nothing local, the server is not called.
                if (items.isEmpty()) return@launch
                api.syncPush(SyncPushRequest(history = items))
            } catch (e: Exception) {
                // 推送失败不打断流程
            }
        }
    }

    fun pullCloudHistory() {
        val api = _state.value.api ?: return
        if (!authStore.isLoggedIn()) return
        viewModelScope.launch {
            try {
                // The reply holds history entries with the same type tags as pushCloudHistory
                // sends.
                val resp = api.syncPull()
                // 翻译历史与本地合并去重
                resp.history.filter { it.type == "translate" && it.source.isNotBlank() }
                    .forEach { historyRepo.add(it.source) }
                // 译形缓存回灌
                resp.history.filter { it.type == "cache" && it.source.isNotBlank() }
                    .forEach { item ->
                        item.translations.takeIf { it.isNotEmpty() }?.let { translationCache.put(item.source, it) }
                    }
                // Reloads from the repository once after all adds, instead of updating state per
                // item.
                _state.value = _state.value.copy(translateHistory = historyRepo.load())
            } catch (e: Exception) {
                // 忽略同步错误
            }
        }
    }

    // ── 建议 / 版本 ───────────────────────────────────────────────────────────
    fun resetSuggestionState() {
        // Used before reopening the form, so the last success or error is not shown again.
        _state.value = _state.value.copy(suggestionDone = false, suggestionError = null)
    }

    fun clearVersion() {
        // Also clears checkUpdateLoading, so an in-flight check can finish and set versionInfo again.
        _state.value = _state.value.copy(checkUpdateLoading = false, versionInfo = null)
    }

    fun checkUpdate() {
        // There is no busy guard; each call starts its own request, and the last to finish sets
        // versionInfo.
        val api = _state.value.api ?: return
        // The previous result and error are cleared, so the dialog shows only this check.
        _state.value = _state.value.copy(checkUpdateLoading = true, versionInfo = null, updateError = null)
        viewModelScope.launch {
            try {
                val latest = api.version()
                _state.value = _state.value.copy(checkUpdateLoading = false, versionInfo = latest)
            } catch (e: Exception) {
                _state.value = _state.value.copy(checkUpdateLoading = false, updateError = friendlyError(e))
            }
        }
    }

    fun sendSuggestion(industry: String, contact: String, details: String) {
        // Without a client the call returns silently; only the industry name is required.
        val api = _state.value.api ?: return
        val ind = industry.trim()
        if (ind.isEmpty()) {
            _state.value = _state.value.copy(suggestionError = "请输入行业名称")
            return
        }
        // suggestionDone is reset so a previous success is not shown during a new send.
        _state.value = _state.value.copy(suggestionSending = true, suggestionDone = false, suggestionError = null)
        viewModelScope.launch {
            try {
                // Contact and details are sent as typed and may be empty.
                api.suggestion(SuggestionRequest(industry = ind, contact = contact, details = details))
                _state.value = _state.value.copy(suggestionSending = false, suggestionDone = true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(suggestionSending = false, suggestionError = friendlyError(e))
            }
        }
    }

    fun clearGlossary() {
        _state.value = _state.value.copy(glossary = null)
    }

    fun clearTranslate() {
        _state.value = _state.value.copy(translateResult = null)
    }

    internal fun friendlyError(e: Exception): String = when (e) {
        is IOException -> "网络错误，请检查服务器地址或网络连接"
        is HttpException -> {
            // The error body is read and parsed as ApiError; a body that does not parse leaves msg
            // null.
            val body = e.response()?.errorBody()?.string()
            val msg = body?.let {
                runCatching {
                    Json.decodeFromString(ApiError.serializer(), it)
                }.getOrNull()?.error
            }
            // With no readable server message, the HTTP status is shown; for example, a 502 gives
            // "服务器错误 (502)".
            msg ?: "服务器错误 (${e.code()})"
        }
        else -> e.message ?: "未知错误"
    }
}
