package com.brivemex.app.ui

/**
 * 一条实时转录及其译文。
 *
 * @param source 听到的原文。
 * @param translations 各语言译文。
 * @param note 备注，可为 null。
 */
data class RealtimeEntry(
    val source: String,
    val translations: Map<String, String> = emptyMap(),
    val note: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
