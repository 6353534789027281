/*
 * Maps a highlight colour name to its Compose Color through HighlightColor.fromName.
 */
package com.valrofen.reading.View.NoteAndHighlight

import androidx.compose.ui.graphics.Color

import com.valrofen.reading.Util.HighlightColor

internal object CollectSelectedColor : (String) -> Color {
    override fun invoke(name: String): Color = HighlightColor.fromName(name).color
}
