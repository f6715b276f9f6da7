/*
 * Builds the Account tab from UiState and turns its one-shot fields into side effects. A checkout
 * or pay URL is opened in a browser and WeChat parameters go to PaymentManager; each is cleared on
 * the view model right after, so it fires once. A WeChat result parked on PayResultBus is picked
 * up on every resume. Everything else is cards of fields whose buttons call view-model actions and
 * are disabled while the matching busy flag is set; errors and messages come back through UiState.
 */
package com.brivemex.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.brivemex.app.BuildConfig
import com.brivemex.app.data.model.PlanInfo
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.PayResultBus
import com.brivemex.app.ui.PaymentManager
import com.brivemex.app.ui.UiState

/** Account tab: server address, sign-in, plan, Pro purchase, redeem, order check, sync, update. */
@Composable
fun AccountScreen(state: UiState, vm: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from whatever context LocalContext supplies,
    // not only from an activity.
    val openUrl = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // Retrofit clients never compare equal, so the key is the end of each meta load instead.
    LaunchedEffect(state.metaLoading) { if (!state.metaLoading) vm.loadPayProviders() }
    // Keyed on the URL, so the browser opens once per new checkout. Clearing it right after keeps
    // a recomposition or a return to this tab from opening it again.
    LaunchedEffect(state.checkoutUrl) {
        state.checkoutUrl?.takeIf { it.isNotBlank() }?.let { openUrl(it); vm.clearCheckout() }
    }
    LaunchedEffect(state.wechatPayParams, state.alipayPayUrl) {
        // Each branch clears the pending request only after handing it off, so the effect does not
        // send it twice.
        state.wechatPayParams?.let { PaymentManager.payWechat(it); vm.clearPayRequest() }
        state.alipayPayUrl?.takeIf { it.isNotBlank() }?.let { openUrl(it); vm.clearPayRequest() }
    }
    // WeChat reports through WXPayEntryActivity; the result is read when the app is back in front.
    LifecycleResumeEffect(Unit) {
        // Reads and clears the result in one pass, so each WeChat result shows its message and
        // triggers one plan refresh. With nothing pending, resuming does nothing.
        PayResultBus.lastWechatSuccess?.let { ok ->
            vm.setPayMessage(if (ok) "微信支付成功，正在刷新会员状态" else "微信支付未完成")
            vm.refreshPlan()
            PayResultBus.lastWechatSuccess = null
        }
        // LifecycleResumeEffect requires the block to end with onPauseOrDispose, and there is
        // nothing to undo here.
        onPauseOrDispose { }
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Section("服务器") {
            // Keyed on state.baseUrl, so the field resets to the stored address whenever it
            // changes, for example to the trimmed form after a save.
            var url by rememberSaveable(state.baseUrl) { mutableStateOf(state.baseUrl) }
            OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") }, singleLine = true)
            Button(onClick = { vm.setBaseUrl(url) }, enabled = !state.metaLoading) { Text(if (state.metaLoading) "连接中…" else "保存并连接") }
            state.metaError?.let { ErrorText(it) }
        }
        // The login forms and the account card swap on loggedIn, so the local fields of the branch
        // being left are discarded on each switch.
        if (state.loggedIn) LoggedIn(state, vm) else LoggedOut(state, vm)
        // The title price falls back to 19.0 until a plan has loaded.
        Section("开通 Pro（¥${state.plan?.priceMonthly ?: 19.0}/月）") {
            // One month is preselected, and the same count goes to checkout and to every provider
            // button.
            var months by rememberSaveable { mutableIntStateOf(1) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(1, 3, 12).forEach { m -> FilterChip(months == m, { months = m }, label = { Text("$m 个月") }) }
            }
            Button(onClick = { vm.startCheckout(months) }, enabled = !state.checkoutBusy) { Text("开通 Pro") }
            state.checkoutError?.let { ErrorText(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Buttons appear only for provider codes loaded by loadPayProviders. Known codes
                // get a readable label; any other shows the raw code.
                state.payProviders.forEach { provider ->
                    OutlinedButton(onClick = { vm.requestPay(provider, months) }, enabled = !state.payBusy) {
                        Text(when (provider) { "wechat" -> "微信支付"; "alipay" -> "支付宝"; else -> provider })
                    }
                }
            }
            state.payError?.let { ErrorText(it) }
            state.payMessage?.let { Text(it) }
            // redeemProCode and verifyAfdianOrder take no arguments, so their inputs live in
            // UiState and the view model reads them from there.
            OutlinedTextField(state.redeemInput, vm::setRedeemInput, Modifier.fillMaxWidth(), label = { Text("兑换码") }, singleLine = true)
            Button(onClick = { vm.redeemProCode() }, enabled = !state.redeemBusy) { Text("兑换") }
            state.redeemMessage?.let { Text(it) }
            OutlinedTextField(state.orderInput, vm::setOrderInput, Modifier.fillMaxWidth(), label = { Text("爱发电订单号") }, singleLine = true)
            Button(onClick = { vm.verifyAfdianOrder() }, enabled = !state.orderVerifyBusy) { Text("校验订单") }
            state.orderVerifyMessage?.let { Text(it) }
        }
        // The update card exists only in builds with ENABLE_OTA_UPDATE set.
        if (BuildConfig.ENABLE_OTA_UPDATE) {
            Section("版本更新（当前 ${BuildConfig.VERSION_NAME}）") {
                Button(onClick = { vm.checkUpdate() }, enabled = !state.checkUpdateLoading) { Text(if (state.checkUpdateLoading) "检查中…" else "检查更新") }
                state.versionInfo?.let { v ->
                    if (v.latestVersionCode > BuildConfig.VERSION_CODE) {
                        Text("发现新版本 ${v.latestVersionName}", style = MaterialTheme.typography.titleSmall)
                        v.changelog?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        Row {
                            // Download only opens the APK URL in a browser.
                            Button(onClick = { openUrl(v.apkUrl) }) { Text("下载更新") }
                            TextButton(onClick = { vm.clearVersion() }) { Text("稍后") }
                        }
                    } else {
                        Text("已是最新版本")
                    }
                }
                state.updateError?.let { ErrorText(it) }
            }
        }
    }
}

/**
 * The sign-in card shares one username/password pair between login and register. The
 * password-reset card has its own fields. All values stay local until a button sends them.
 */
@Composable
private fun LoggedOut(state: UiState, vm: MainViewModel) {
    Section("登录 / 注册") {
        var username by rememberSaveable { mutableStateOf("") }
        var password by rememberSaveable { mutableStateOf("") }
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
        PasswordField(password, "密码") { password = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.login(username, password) }, enabled = !state.authBusy) { Text("登录") }
            OutlinedButton(onClick = { vm.register(username, password) }, enabled = !state.authBusy) { Text("注册") }
        }
        state.authError?.let { ErrorText(it) }
    }
    Section("忘记密码") {
        var username by rememberSaveable { mutableStateOf("") }
        var code by rememberSaveable { mutableStateOf("") }
        var newPwd by rememberSaveable { mutableStateOf("") }
        var confirm by rememberSaveable { mutableStateOf("") }
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("账号") }, singleLine = true)
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("重置码") }, singleLine = true)
        PasswordField(newPwd, "新密码") { newPwd = it }
        PasswordField(confirm, "确认新密码") { confirm = it }
        // Whether the two new passwords match is left to forgotPassword, which receives both.
        Button(onClick = { vm.forgotPassword(username, code, newPwd, confirm) }, enabled = !state.forgotBusy) { Text("重置密码") }
        state.forgotMessage?.let { Text(it) }
    }
}

/**
 * The account card holds the plan line, refresh, logout and cloud sync buttons, followed by the
 * password-change form.
 */
@Composable
private fun LoggedIn(state: UiState, vm: MainViewModel) {
    Section("账号：${state.username}") {
        Text(planText(state.plan))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // refreshPlanUi is the variant tied to planRefreshing, which disables this button, and
            // to the message shown below it.
            Button(onClick = { vm.refreshPlanUi() }, enabled = !state.planRefreshing) { Text("刷新") }
            OutlinedButton(onClick = { vm.logout() }) { Text("退出登录") }
        }
        state.planRefreshMessage?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        Text("云同步（查询历史与翻译缓存）", style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { vm.pushCloudHistory() }) { Text("上传") }
            OutlinedButton(onClick = { vm.pullCloudHistory() }) { Text("下载") }
        }
    }
    Section("修改密码") {
        var current by rememberSaveable { mutableStateOf("") }
        var newPwd by rememberSaveable { mutableStateOf("") }
        var confirm by rememberSaveable { mutableStateOf("") }
        PasswordField(current, "当前密码") { current = it }
        PasswordField(newPwd, "新密码") { newPwd = it }
        PasswordField(confirm, "确认新密码") { confirm = it }
        Button(onClick = { vm.changePassword(current, newPwd, confirm) }, enabled = !state.changeBusy) { Text("修改密码") }
        state.changeMessage?.let { Text(it) }
    }
}

/**
 * The plan line reads unknown when no plan has loaded. For Pro it shows the expiry cut before "T"
 * ("长期" when null) with monthly usage; otherwise it shows today's free trial left, never negative:
 * a trial of 5 with 7 used gives max(0, -2) = 0.
 */
private fun planText(p: PlanInfo?): String = when {
    p == null -> "方案：未知（点刷新获取）"
    p.paidActive -> "Pro 有效至 ${p.paidUntil?.substringBefore("T") ?: "长期"}（本月 AI ${p.monthUsed}/${p.paidMonthlyQuota} 次）"
    else -> "免费方案（今日 AI 剩余 ${maxOf(0, p.freeDailyTrial - p.todayUsed)} 条）"
}

/**
 * A card with a primary-colored title above the caller's content, spaced 8dp apart.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

/**
 * A single-line field that masks input and asks for a password keyboard.
 */
@Composable
private fun PasswordField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

@Composable
private fun ErrorText(text: String) = Text(text, color = MaterialTheme.colorScheme.error)
