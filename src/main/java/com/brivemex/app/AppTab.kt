/*
 * Lists five app tabs, each paired with a Chinese title string.
 */
package com.brivemex.app

enum class AppTab(val title: String) {
    Generate("行业语言生成"),
    Scene("场景学习"),
    Translate("单词查询"),
    Realtime("实时翻译"),
    Account("账号"),
}
