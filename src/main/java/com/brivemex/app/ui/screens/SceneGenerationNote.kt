/*
 * Renders a small secondary-colored note as a lazy-list item. The note says each generation yields
 * a fixed set of terms and sentences, reused from cache for the same scene.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SceneGenerationNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "每次生成固定全量（约 40 个词汇 + 12 个常用句子），同一场景生成一次后直接复用缓存",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
    )
}
