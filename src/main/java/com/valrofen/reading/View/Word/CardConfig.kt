/*
 * Groups seven Float values into one immutable value with structural equality and copy().
 */
package com.valrofen.reading.View.Word

data class CardConfig(
    val offsetX: Float,
    val offsetY: Float,
    val scale: Float,
    val rotation: Float,
    val layer: Float,
    val blur: Float,
    val alpha: Float
)
