/*
 * Defines the two button labels as composable lambdas with a RowScope receiver, so either one can
 * be passed straight into a button's content slot; one reads disagree and the other agree.
 */
package com.valrofen.reading.View.Privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The explicit onSurface colour sets this label apart from privacyAgreeLabel, which keeps the
 * inherited content colour.
 */
val privacyDisagreeLabel: @Composable RowScope.() -> Unit = {

            Text(
                text = "不同意",
                color = MaterialTheme.colorScheme.onSurface,
            )
    }

val privacyAgreeLabel: @Composable RowScope.() -> Unit = {

            Text(text = "同 意")
    }
