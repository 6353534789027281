/*
 * Maps a highlight color name to its Compose Color through HighlightColor.
 */
package com.valrofen.reading.View.Article

import androidx.compose.ui.graphics.Color
import com.valrofen.reading.Util.HighlightColor

val NoteHighlightColorLookup: (String) -> Color = {
    HighlightColor.fromName(it).color
}
