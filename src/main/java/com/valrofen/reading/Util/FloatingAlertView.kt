/*
 * Shows a dark rounded message near the top of the screen and calls onDismiss after two seconds.
 * The caller owns isPresented and must set it to false in onDismiss to hide it.
 */
package com.valrofen.reading.Util

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * A toast that floats near the top while [isPresented] and calls [onDismiss] after two seconds.
 */
@Composable
fun FloatingAlertView(text: String, isPresented: Boolean, onDismiss: () -> Unit) {
    if (!isPresented) return
    // Keyed on text, so a new message restarts the two-second timer while a recomposition with the
    // same text does not. Hiding returns before this point, which removes the effect and cancels a
    // pending timer.
    LaunchedEffect(text) {
        delay(2000)
        onDismiss()
    }
    Box(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 15.sp,
            modifier = Modifier
                .background(Color(0xE6333333), RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 10.dp)
        )
    }
}
