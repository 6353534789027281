package com.valrofen.reading.View.Article

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.valrofen.reading.Dal.Article.ArticleSettingModel
import com.valrofen.reading.Dal.Article.IArticleViewModel
import com.valrofen.reading.Dal.Article.Paragraph
import com.valrofen.reading.Dal.Audio.ArticleAudioViewModel
import com.valrofen.reading.Dal.NoteAndHighlight.ArticleNoteAndHighlightModel
import com.valrofen.reading.Dal.Phrase.ArticlePhraseViewModel
import com.valrofen.reading.Dal.SentenceAnalysis.ArticleSentenceAnalysisModel

import kotlin.jvm.internal.Ref

/**
 * Draws one paragraph as a lazy list item and passes the shared reader state on to
 * articleViewContentView.
 */
class articleViewContentItemContentView(
    private val items: List<Paragraph>,
    private val viewModel: IArticleViewModel,
    private val screenHeight: MutableFloatState,
    private val activePIndex: MutableIntState,
    private val articleSettingModel: ArticleSettingModel,
    private val highlighted: String,
    private val phraseViewModel: ArticlePhraseViewModel,
    private val articleId: Int,
    private val audioViewModel: ArticleAudioViewModel,
    private val sentenceAnalysisModel: ArticleSentenceAnalysisModel,
    private val noteAndHighlightModel: ArticleNoteAndHighlightModel,
    private val focusManager: FocusManager,
    private val isAnySelected: Ref.ObjectRef<MutableState<Boolean>>,
    private val isShowArticleTranslation: MutableState<Boolean>,
    private val wordToGet: MutableState<String>,
    private val wordIndex: MutableIntState,
    private val wordInParagraph: MutableIntState,
    private val wordContext: MutableState<String>
) {
    @Composable
    operator fun invoke(LazyItemScope: LazyItemScope, paragraphIndex: Int) {
        val item = items[paragraphIndex]

        // Throws a NullPointerException if no article is loaded when a paragraph is composed.
        val article = viewModel.article!!

        // Last paragraph - add tracker
        if (paragraphIndex == article.content.size - 1) {
            // This checks article.content's size, not the size of items, so the two must have the
            // same length for this to work. For example, with 12 paragraphs only index 11 adds the
            // tracker, and it is composed before that paragraph's content.
            ReadingCntTrackerView(screenHeight.floatValue)
        }

        articleViewContentView(
            screenHeight,
            activePIndex,
            articleSettingModel,
            viewModel,
            highlighted,
            phraseViewModel,
            articleId,
            audioViewModel,
            sentenceAnalysisModel,
            noteAndHighlightModel,
            focusManager,
            isAnySelected,
            isShowArticleTranslation,
            wordToGet,
            wordIndex,
            wordInParagraph,
            wordContext,
            paragraphIndex,
            item
        )
    }
}
