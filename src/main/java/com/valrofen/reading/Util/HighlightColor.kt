/*
 * Maps highlight colour names to display colours, falling back to yellow for unknown names.
 */
package com.valrofen.reading.Util

import androidx.compose.ui.graphics.Color

/**
 * The colours a highlight can have; the name is what the server stores in mark_color.
 */
enum class HighlightColor(val color: Color) {
    YELLOW(Color(0xFFFFD54F)),
    BLUE(Color(0xFF64B5F6)),
    PINK(Color(0xFFF48FB1));

    companion object {
        /**
         * The match is exact and case-sensitive, so "blue" gives YELLOW.
         */
        fun fromName(name: String): HighlightColor = entries.firstOrNull { it.name == name } ?: YELLOW
    }
}
