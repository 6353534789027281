package com.valrofen.reading.View.Privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The explicit onSurface colour sets this label apart from lambda1807431492, which keeps the
 * inherited content colour.
 */
val lambda597379158: @Composable RowScope.() -> Unit = {

            Text(
                text = "不同意",
                color = MaterialTheme.colorScheme.onSurface,
            )
    }

val lambda1807431492: @Composable RowScope.() -> Unit = {

            Text(text = "同 意")
    }
