/*
 * Lists a fixed set of editor-choice categories, each with a lowercase raw string, an icon string
 * and a half-transparent color. Icon and color are recomputed on every access by an exhaustive
 * when, so a new entry needs a branch in both.
 */
package com.valrofen.reading.View.Article

import androidx.compose.ui.graphics.Color

import com.valrofen.reading.ui.theme.blue
import com.valrofen.reading.ui.theme.green
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.purple40

/**
 * Each rawValue is its entry's name in lowercase.
 */
enum class EditorChoiceSection(val rawValue: String) {
    Technology("technology"),
    Entertainment("entertainment"),
    Lifestyle("lifestyle"),
    Society("society"),
    World("world");

    val icon: String get() {
        return when (this) {
            Technology -> "\uD83E\uDDD1\u200D\uD83D\uDCBB"
            Entertainment -> "\uD83C\uDFAC"
            Lifestyle -> "\u2615\uFE0F"
            Society -> "\uD83C\uDFD8\uFE0F"
            World -> "\uD83C\uDF0D"
        }
    }

    val color: Color get() {
        return when (this) {
            // Every color keeps its base hue at alpha 0.5f.
            Technology -> blue.copy(alpha = 0.5f)
            Entertainment -> purple40.copy(alpha = 0.5f)
            Lifestyle -> green.copy(alpha = 0.5f)
            Society -> orange.copy(alpha = 0.5f)
            World -> Color.Cyan.copy(alpha = 0.5f)
        }
    }
}
