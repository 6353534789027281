package com.valrofen.reading.View.MyPage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver matches a Button content slot.
 */
internal val settingDeleteAccountButtonText: @Composable RowScope.() -> Unit = { Text("注销用户", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

internal val settingCancelButtonText: @Composable RowScope.() -> Unit = { Text("取消", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

/**
 * Same label as the 16sp version, drawn at 20sp.
 */
internal val settingDeleteAccountLargeButtonText: @Composable RowScope.() -> Unit = { Text("注销用户", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
