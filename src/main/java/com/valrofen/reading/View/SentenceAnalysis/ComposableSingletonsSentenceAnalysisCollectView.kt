package com.valrofen.reading.View.SentenceAnalysis

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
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

// 瀑布流列表末尾的省略号
internal val sentenceAnalysisCollectGridFooter: @Composable LazyStaggeredGridItemScope.() -> Unit = {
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

// 列表末尾的省略号
internal val sentenceAnalysisCollectListFooter: @Composable LazyItemScope.() -> Unit = {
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


// "返回" 按钮
internal val sentenceAnalysisCollectBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
        contentDescription = "返回",
        modifier = Modifier.size(24.dp),
        tint = Color.Black.copy(alpha = 0.6f)
    )
}
