/*
 * Holds two ready-made composable lambdas as top-level values, so callers pass one shared instance
 * instead of building a new lambda each time: a dimmed left-arrow icon and a centred end-of-list
 * marker row.
 */
package com.valrofen.reading.View.MyPage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The auto-mirrored arrow flips under right-to-left layouts; the 0.6 alpha dims the black glyph,
 * and contentDescription gives screen readers a label.
 */
internal val articleCollectBackIcon: @Composable () -> Unit = { Icon(
    Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
    contentDescription = "返回", modifier = Modifier.size(24.dp),
    tint = Color.Black.copy(alpha = 0.6f),
) }

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content, and the
 * 100 dp bottom padding leaves blank space below the dots.
 */
internal val articleCollectListFooter: @Composable LazyItemScope.() -> Unit = {
    Text(". . .", modifier = Modifier.fillMaxWidth().padding(bottom = 100.dp), color = Color.Gray.copy(alpha = 0.8f), fontSize = 20.sp, textAlign = TextAlign.Center) }
