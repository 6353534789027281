/*
 * Holds composable lambdas for a test screen, built around one sample that renders AText with a
 * canned sentence analysis and reports which analysis range a selection lands in.
 * sentenceSelectionSample owns all the state: the remembered highlighted word indexes, the
 * selection flag handed to AText, and selectedSegmentInfo, which the Analysis callback writes and
 * the Text below reads. testContent calls that sample, themedTestContent wraps testContent in the
 * app theme, and greetingAndroid stands apart from both. The two analysis ranges share one
 * analysis object, so either range shows the same content.
 */
package com.valrofen.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight
import com.valrofen.reading.Dal.SentenceAnalysis.MainClause
import com.valrofen.reading.Dal.SentenceAnalysis.ModifierOrClause
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysis
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisWithIndexRange
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceSplitPart
import com.valrofen.reading.Dal.SentenceAnalysis.Summary
import com.valrofen.reading.View.Article.AText
import com.valrofen.reading.ui.theme.EnReaderTheme

/** Composable singletons for [TestActivity] */
internal object ComposableSingletonsTestActivity {
    /**
     * Both index ranges reuse the same analysis object. Only the ranges differ, so any sentence
     * that matches shows identical content.
     */
    val sentenceSelectionSample: @Composable () -> Unit =
        {
            val analysis =
                SentenceAnalysis(
                    mainClauses = listOf(MainClause(trunk = "The site connects clients to professionals", subject = "The site", predicate = "connects", `object` = "clients to professionals")),
                    modifiersAndClauses = listOf(
                        ModifierOrClause(
                            pattern = "定语从句", content = "who manage most of the design process online",
                            function = "修饰“professionals”，说明这些专业人士的工作方式。"
                        ),
                        ModifierOrClause(
                            pattern = "方式状语",
                            content = "using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products",
                            function = "修饰定语从句或整个主句，说明专业人士如何在线管理设计过程。"
                        )
                    ),
                    sentenceSplit = listOf(
                        SentenceSplitPart(
                            text = "The site",
                            type = "主语",
                            typeNumber = 1
                        ),
                        SentenceSplitPart(
                            text = "connects",
                            type = "谓语",
                            typeNumber = 2
                        ),
                        SentenceSplitPart(
                            text = "clients to professionals",
                            type = "宾语",
                            typeNumber = 3
                        ),
                        SentenceSplitPart(
                            text = "who manage most of the design process online,",
                            type = "定语从句",
                            typeNumber = 4
                        ),
                        SentenceSplitPart(
                            text = "using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products.",
                            type = "方式状语",
                            typeNumber = 4
                        )
                    ),
                    translate = "该网站将客户与专业人士连接起来，这些专业人士在线管理大部分设计过程，使用Havenly的网站来主持视频咨询和聊天、交换测量数据和情绪板，或分享新的平面图和产品链接。",
                    summary = Summary(
                        "主句 + 定语从句 + 方式状语(含长并列结构)",
                        "核心难点在于理解方式状语 using... 的修饰对象和并列结构。它修饰定语从句中的 manage，说明专业人士如何在线工作；并列结构 to host..., exchange..., or share... 描述了使用网站的具体方式，需注意逻辑层次。",
                    ),
                )
            val sentenceAnalysisList = listOf(
                SentenceAnalysisWithIndexRange(listOf(0, 15), analysis),
                SentenceAnalysisWithIndexRange(listOf(30, 105), analysis),
            )
            val uhs = listOf(
                UserHighlight(articleId = 1, paragraphIndex = 0, startOffset = 3, endOffset = 10, "", "SOLID", "YELLOW", "", ""),
                UserHighlight(articleId = 1, paragraphIndex = 0, startOffset = 30, endOffset = 50, "", "SOLID", "BLUE", "", ""),
            )
            var selectedSegmentInfo by remember { mutableStateOf("") }
            Box(
                modifier = Modifier.systemBarsPadding().background(Color.LightGray).fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The Column stacks the paragraph above the result line, so the reported index
                // appears directly under the text whose selection produced it.
                Column {
                    // Held as a remembered state list, so changes made to it survive
                    // recomposition and trigger recomposition of readers.
                    val highlightedIndexes = remember { listOf(7, 8).toMutableStateList() }
                    // Read here and passed down because AText clears focus with it when a tap
                    // lands while text is selected, instead of treating that tap as a word click.
                    val focusManager = LocalFocusManager.current
                    // Remembered so the selection flag keeps its value across recompositions. It
                    // is handed to AText, which can read and set it.
                    val isTextSelected = remember { mutableStateOf(false) }
                    // Arguments up to sentenceAnalysisList are positional, so their order must
                    // follow AText's parameter list: the booleans set hasTranslate, showTranslate,
                    // hasParagraphPhrases, hasAudio and isHighlighted in turn, all true here. The
                    // lambda after the named userHighlights argument still fills
                    // onClickNoteAndHighlight by position. The text is 57 characters long, so a
                    // long press at offset 32 snaps to range 30..105, clamped to 30..57. Analysis
                    // then passes (30, 57): overlap with the first range is 0 and with the second
                    // is 27, so "1" is shown.
                    AText(
                        Modifier,
                        "This is a long test, a really long test that can not fill",
                        "text",
                        highlightedIndexes,
                        TextStyle(fontSize = 14.sp, ),
                        "这是一个很长的测试，非常长一行放不下",
                        14,
                        true,
                        true,
                        { word, wordIndex -> },
                        true,
                        {},
                        true,
                        true,
                        {},
                        sentenceAnalysisList,
                        { start, end ->
                            // Pick the sentence range with the largest overlap with the selection
                            selectedSegmentInfo = "-1"
                            // Starts at 0, so a range with no overlap never wins. If nothing
                            // overlaps, the result stays "-1".
                            var max = 0
                            // The selected index is always reset to "-1" before scanning, so a
                            // stale index never survives a selection that misses every range.
                            sentenceAnalysisList.forEachIndexed { index, range ->
                                val interStart: Int = maxOf(start, range.start)
                                // The overlap is the later of the two starts up to the earlier of
                                // the two ends.
                                val interEnd: Int = minOf(end, range.end)
                                // Disjoint ranges give a negative difference, so it is clamped to
                                // 0. For example, a selection from 10 to 40 against a range with
                                // start 0 and end 15 overlaps by 15 - 10 = 5. Against start 30 and
                                // end 105 it overlaps by 40 - 30 = 10, so index 1 wins.
                                val overlap = maxOf(0, interEnd - interStart)
                                // The strict comparison means that on a tie the earlier index is
                                // kept.
                                if (max < overlap) { selectedSegmentInfo = index.toString(); max = overlap }
                            }
                        },
                        userHighlights = null , { start, end -> },
                        focusManager = focusManager,
                        isAnySelection = isTextSelected,
                    )
                    // Shows "" until the first selection, then either the winning index or "-1".
                    Text(selectedSegmentInfo)
                }
            }
        }

    /**
     * themedTestContent renders this lambda, so changing the sample called here also changes the
     * themed content.
     */
    val testContent: @Composable () -> Unit =
        {
            sentenceSelectionSample()
        }

    /**
     * Applies EnReaderTheme around the test content so that its colors and typography are in
     * effect.
     */
    val themedTestContent: @Composable () -> Unit =
        {
            EnReaderTheme { testContent() }
        }

    /**
     * Independent of the sample above; it only passes the fixed name "Android" to Greeting2.
     */
    val greetingAndroid: @Composable () -> Unit =
        {
            Greeting2("Android")
        }
}
