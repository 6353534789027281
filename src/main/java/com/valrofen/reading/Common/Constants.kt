package com.valrofen.reading.Common

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.valrofen.reading.R

/**
 * A mutable top-level var that can be reassigned at runtime; it names port 442 explicitly.
 */
var requestDomain = "https://app.example:442/"
/**
 * Every name listed in appFonts needs a key here. "System" maps to the platform default; each
 * other family supplies normal, italic and bold faces.
 */
var appFontsMap: Map<String, FontFamily> = mapOf(
    "System" to FontFamily.Default,
    "WinkyRough" to FontFamily(
        Font(R.font.winky_rough, style = FontStyle.Normal),
        Font(R.font.winky_rough_italic, style = FontStyle.Italic),
        Font(R.font.winky_rough_bold, weight = FontWeight.Bold)
    ),
    "IntelOneMono" to FontFamily(
        Font(R.font.intel_one_mono, style = FontStyle.Normal),
        Font(R.font.intel_one_mono_italic, style = FontStyle.Italic),
        Font(R.font.intel_one_mono_bold, weight = FontWeight.Bold)
    ),
    "NotoSerif" to FontFamily(
        Font(R.font.noto_serif, style = FontStyle.Normal),
        Font(R.font.noto_serif_italic, style = FontStyle.Italic),
        Font(R.font.noto_serif_bold, weight = FontWeight.Bold)
    ),
    "Exo2" to FontFamily(
        Font(R.font.exo2, style = FontStyle.Normal),
        Font(R.font.exo2_italic, style = FontStyle.Italic),
        Font(R.font.exo2_bold, weight = FontWeight.Bold)
    ),
    "SourceSerif4" to FontFamily(
        Font(R.font.source_serif4, style = FontStyle.Normal),
        Font(R.font.source_serif4_italic, style = FontStyle.Italic),
        Font(R.font.source_serif4_bold, weight = FontWeight.Bold)
    ),
    "Ubuntu" to FontFamily(
        Font(R.font.ubuntu, style = FontStyle.Normal),
        Font(R.font.ubuntu_italic, style = FontStyle.Italic),
        Font(R.font.ubuntu_bold, weight = FontWeight.Bold)
    )
)
/**
 * Sets the display order of the fonts; each entry must also be a key in appFontsMap.
 */
var appFonts = listOf("System", "NotoSerif", "Exo2", "WinkyRough", "IntelOneMono", "SourceSerif4", "Ubuntu")
