@file:JvmName("MainActivityKt")

package com.valrofen.reading

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.valrofen.reading.ui.theme.EnReaderTheme

/**
 * Renders "Hello $name!"; for example, name "Ann" shows "Hello Ann!".
 */
@Composable
fun Greeting(
    name: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    EnReaderTheme {
    }
}
