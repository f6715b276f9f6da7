package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/** 版本检查结果 */
@Serializable
data class VersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val changelog: String? = null,
)
