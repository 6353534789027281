/*
 * Defines two composable lambdas as top-level values, so each is built once and reused wherever it
 * is passed. One draws a dimmed back arrow; the other is lazy-list item content showing a centered
 * ellipsis.
 */
package com.valrofen.reading.View.Phrase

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
 * 返回 is the label accessibility services read. Auto-mirroring flips the arrow in right-to-left
 * layouts, and 0.6 alpha greys the black tint.
 */
val phraseCollectBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
        contentDescription = "返回",
        modifier = Modifier.size(24.dp),
        tint = Color.Black.copy(alpha = 0.6f)
    )
}

/**
 * The LazyItemScope receiver lets this fill a lazy list item slot. The 100.dp bottom padding
 * leaves blank space beneath the dots.
 */
val phraseCollectListFooter: @Composable LazyItemScope.() -> Unit = {

            Text(
                text = ". . .",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 100.dp),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )
    }
