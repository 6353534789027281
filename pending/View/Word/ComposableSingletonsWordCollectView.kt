package com.valrofen.reading.View.Word

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Invisible ". . ." items that leave 100dp of empty space at the end of the lists.
 */
object `ComposableSingletons$WordCollectViewKt` {
    /**
     * Footer for the staggered grid. Transparent text still takes up layout space, so one text
     * line plus the bottom padding reserves room at the end without showing anything.
     */
    internal val `lambda$1339335558`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Text(
            text = ". . .",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 100.dp),
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
            color = Color.Transparent
        )
    }

    /**
     * Same footer for plain lazy lists; keep it matching the grid version so both lists end with
     * the same gap.
     */
    internal val `lambda$-294047617`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = ". . .",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 100.dp),
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
            color = Color.Transparent
        )
    }
}
