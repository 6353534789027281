/*
 * Turns article metadata into display labels and colors, and turns article text into annotated
 * strings that a reader screen can style and hit-test. Difficulty maps to a level label and color.
 * Word count maps to a length label, read time and color, using bands split at 300 and 600. Text
 * is split into tokens by splitTextIntoWords, and both annotated-text builders then number only
 * the word tokens, so their "WORD" annotations carry "word,index" pairs that line up with
 * highlight lookups. Highlights stored as offsets are added on top of an existing annotated
 * string.
 */
package com.valrofen.reading.Util

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.valrofen.reading.Dal.Article.IArticleViewModel
import com.valrofen.reading.Dal.Article.Paragraph
import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.pink
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.serialization.json.Json

fun difficultyToLevel(difficulty: Int): String {
    // Any value outside 1..5 falls back to the level 3 label.
    return when(difficulty)
    {
        1-> "初级/高考"
        2->"中级/四级"
        3->"中高级/六级/考研"
        4->"高级/雅思/托福"
        5->"精通/GRE/专八"
        else-> "中高级/六级/考研"
    }
}

fun difficultyToColor(difficulty: Int): Color {
    // Values outside 1..5 get the same color as level 3.
    when(difficulty)
    {
        1-> return Color(0xFF7ED4AD)
        2-> return Color(0xFF78B3CE)
        3-> return Color(0xFFFFB26F)
        4-> return Color(0xFFDE7C7D)
        5-> return Color(0xFF9B7EBD)
        else-> return Color(0xFFFFB26F)
    }
}

fun wordCountToLength(wordCount: Int): String {

    // Bands are below 300, 300 to 599, and 600 or more, the same as in wordCountToReadTime and
    // wordCountToColor.
    if(wordCount < 300)
        return "短篇"
    else if(wordCount < 600)
        return "中篇"
    else
        return "长篇"
}

fun wordCountToReadTime(wordCount: Int): String {

    // Integer division plus one gives a minute count that is always at least 1: 99 words gives 1,
    // 250 gives 3 and 600 gives 7.
    val time = (wordCount / 100) + 1

    if(wordCount < 300)
        return "☕ ${time}分钟"
    else if(wordCount < 600)
        return "🕒 ${time}分钟"
    else
        return "📖 ${time}分钟"
}


fun wordCountToColor(wordCount: Int): Color
{
    if(wordCount < 300)
        return Color(0xFF859F3D)
    else if(wordCount < 600)
        return Color(0xFFFC7FB6)
    else
        return Color(0xFFB6A28E)
}

fun splitTextIntoWords(text: String): List<String> {
    // Every character matches one of the three alternatives (a run of word chars with apostrophes
    // and hyphens, a single symbol, or a whitespace run), so joining the tokens rebuilds the text.
    val regex = Regex("([\\w'-]+)|([^\\w\\s])|\\s+")
    return regex.findAll(text).map { it.value }.toList()
}



fun createAnnotatedText(words: List<String>, highlighted: String,viewModel: IArticleViewModel, pIndex: Int): AnnotatedString {
    // Counts word tokens only, so punctuation and spaces do not shift the indices passed to
    // checkWordInHighlight.
    var wordIndex = 0

    return buildAnnotatedString {
        words.forEach { word ->
            if (Pattern.matches("([\\w'-]+)", word)) {
                // Words are compared case-insensitively, so "The" matches a highlighted "the".
                val color = if (word.lowercase() == highlighted.lowercase() || viewModel.checkWordInHighlight(pIndex,wordIndex)) {
                    pink.copy(alpha = 0.3f)
                } else {
                    Color.Transparent
                }

                // After the append, length ends at this word, so the annotation range that follows
                // covers exactly the word.
                withStyle(SpanStyle(background = color)) {
                    append(word)
                }
                // Annotate only actual words
                addStringAnnotation(tag = "WORD", annotation = "$word,$wordIndex", start = length - word.length, end = length)
                wordIndex++
            } else {
                append(word)
            }
        }
    }
}

fun createAnnotatedStringWithNoteAndHighlight(
    baseString: AnnotatedString,
    highlightList: SnapshotStateList<UserHighlight>?,
    ): AnnotatedString {

    return buildAnnotatedString {

        // The base text and its styles come first, and the highlight offsets index into it.
        append(baseString)

        if (highlightList != null) {
            for(highlight in highlightList)
            {
                // Empty or reversed ranges are skipped. Others are clamped, so 5..40 on a
                // 30-character string becomes 5..30.
                if(highlight.startOffset < highlight.endOffset)
                {
                   val startValue = highlight.startOffset.coerceIn(0,baseString.length)
                   val endValue = highlight.endOffset.coerceIn(0, baseString.length)
                    // Only a tagged annotation is added, with markColor as its payload. No visible
                    // style is applied here.
                    addStringAnnotation("underline",highlight.markColor, start = startValue,end = endValue)
                }
            }
        }
    }
}


fun decodeFromParagraphList(text: String): List<Paragraph> {
    return try {
        // Any decode error is printed and yields an empty list, so callers cannot tell bad JSON
        // from an empty array.
        Json.Default.decodeFromString<List<Paragraph>>(text)
    } catch (e: Exception) {
        println("decode from paragraph list failed: $e")
        emptyList()
    }
}

/**
 * Follows the same token and index rules as createAnnotatedText, but it marks words with text
 * color and takes plain word indices. A null list means only highlightedWord is marked.
 */
fun getAnnotatedText(
    words: List<String>,
    highlightedWord: String,
    highlightList: List<Int>?
): AnnotatedString {
    var wordIndex = 0

    return buildAnnotatedString {
        words.forEach { word ->
            if (Pattern.matches("([\\w'-]+)", word)) {
                val color = if (word.lowercase() == highlightedWord.lowercase() ||
                    (highlightList?.contains(wordIndex) == true))
                {
                    orange
                } else {
                    Color.Black
                }

                withStyle(SpanStyle(color = color)) {
                    append(word)
                }
                // Annotate only actual words
                addStringAnnotation(tag = "WORD", annotation = "$word,$wordIndex", start = length - word.length, end = length)
                wordIndex++
            } else {
                append(word)
            }
        }
    }
}
