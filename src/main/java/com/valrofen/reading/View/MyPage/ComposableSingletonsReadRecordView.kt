/*
 * Defines a dimmed back-arrow icon and a dotted list footer as top-level composable values,
 * matching those in ComposableSingletonsArticleCollectView, so each is one instance reused on
 * every use.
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
 * Tinted black at 60% opacity; the auto-mirrored vector points the other way in right-to-left
 * locales.
 */
internal val readRecordBackIcon: @Composable () -> Unit = { Icon(
    Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
    contentDescription = "返回", modifier = Modifier.size(24.dp),
    tint = Color.Black.copy(alpha = 0.6f),
) }

/**
 * Fills the row width so TextAlign.Center centres the dots; the 100 dp bottom padding adds blank
 * space after the last item.
 */
internal val readRecordListFooter: @Composable LazyItemScope.() -> Unit = {
    Text(". . .", modifier = Modifier.fillMaxWidth().padding(bottom = 100.dp), color = Color.Gray.copy(alpha = 0.8f), fontSize = 20.sp, textAlign = TextAlign.Center) }
