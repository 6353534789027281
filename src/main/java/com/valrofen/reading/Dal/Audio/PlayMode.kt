/*
 * Four playback modes, each with a label and icon. The view model's finish handler branches on
 * them to advance, loop, rewind or stop.
 */
package com.valrofen.reading.Dal.Audio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.ui.graphics.vector.ImageVector

enum class PlayMode(val displayName: String, val icon: ImageVector) {
    ArticleSingle("全文播放",Icons.Default.RepeatOne),
    ArticleLoop("全文循环",Icons.Default.Repeat),
    ParagraphLoop("段落循环",Icons.Default.Repeat),
    ParagraphSingle("段落单次",Icons.Default.RepeatOne),
}
