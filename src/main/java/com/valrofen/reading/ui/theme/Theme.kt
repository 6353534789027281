/*
 * Holds the app's color constants, the Material theme built from three of them, and a modifier
 * that draws a trapezoid highlight.
 */
package com.valrofen.reading.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

val purple = Color(0xFF7B4FD6)
val purple40 = Color(0xFF6650A4)
val orange = Color(0xFFFF8C1A)
val yellow = Color(0xFFFFC107)
val pink = Color(0xFFF06292)
val green = Color(0xFF43A047)
val blue = Color(0xFF1E88E5)
val Red = Color(0xFFE53935)

@Composable
fun EnReaderTheme(content: @Composable () -> Unit) {
    // Only the primary, secondary and tertiary roles are set; every other role keeps the
    // lightColorScheme defaults, and no dark scheme is defined.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = purple, secondary = orange, tertiary = pink),
        content = content
    )
}

/**
 * Draws a trapezoid along the bottom edge, behind the content: [heightFraction] of the height
 * tall, its base [widthFraction] of the width, its top narrower by the height on each side.
 */
fun Modifier.drawTrapezoid(color: Color, heightFraction: Float, widthFraction: Float): Modifier =
    drawBehind {
        val height = size.height * heightFraction
        val base = size.width * widthFraction
        // left centres the base: with a width of 200 and a widthFraction of 0.5, base is 100 and
        // left is 50.
        val left = (size.width - base) / 2
        val path = Path().apply {
            moveTo(left, size.height)
            lineTo(left + base, size.height)
            // Each top corner moves inward by the trapezoid's height, which gives 45-degree sides.
            // With a base of 100 and a height of 20, the top runs from left+20 to left+80.
            lineTo(left + base - height, size.height - height)
            lineTo(left + height, size.height - height)
            close()
        }
        drawPath(path, color)
    }
