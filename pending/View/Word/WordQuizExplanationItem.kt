package com.valrofen.reading.View.Word

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.Word.WordQuiz
import com.valrofen.reading.R

internal class WordQuizExplanationItem(
    private val wordQuiz: WordQuiz
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Single list row showing the explanation of wordQuiz in bold serif text.
     */
    override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
        // Flags equal to 16 under mask 0x11 mean nothing changed, so when the composer may skip,
        // the earlier output is kept.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1719305277,
                i,
                -1,
                "com.valrofen.reading.View.Word.WordQuizCard.explanationView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WordQuizInArticleView.kt:613)"
            )
        }
        // changed and defaultsSet are bit masks describing which arguments are fixed and which
        // parameters use defaults; they must be updated if arguments are added or removed.
        Text(
            text = wordQuiz.explanation,
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 15.dp),
            color = Color.Black,
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.source_serif4_bold, weight = FontWeight.Bold)),
            composer = composer,
            changed = 3504,
            defaultsSet = 130992
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
