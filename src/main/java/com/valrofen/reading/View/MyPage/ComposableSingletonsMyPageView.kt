/*
 * Keeps a white settings icon and a list item that draws ChartView as shared top-level composable
 * lambdas, reused wherever they are passed.
 */
package com.valrofen.reading.View.MyPage

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val myPageSettingsIcon: @Composable () -> Unit = { Icon(
    Icons.Outlined.Settings,
    contentDescription = "设置", modifier = Modifier.size(25.dp),
    tint = Color.White,
) }

/**
 * The LazyItemScope receiver lets this be handed straight to a lazy list's item call.
 */
internal val myPageChartItem: @Composable LazyItemScope.() -> Unit = { ChartView() }
