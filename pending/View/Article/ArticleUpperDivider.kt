package com.valrofen.reading.View.Article

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valrofen.reading.Dal.Article.ArticleSettingModel
import com.valrofen.reading.Dal.Article.IArticleViewModel
import com.valrofen.reading.Dal.Audio.ArticleAudioViewModel
import com.valrofen.reading.Dal.NoteAndHighlight.ArticleNoteAndHighlightModel
import com.valrofen.reading.Dal.Phrase.ArticlePhraseViewModel
import com.valrofen.reading.Dal.SentenceAnalysis.ArticleSentenceAnalysisModel
import com.valrofen.reading.Manager.DeviceManager

import kotlin.jvm.internal.Ref

/**
 * Bundles what the article header needs so a lazy list item can draw it by calling this object.
 * The state holders are stored as references, so changes made through them reach the caller.
 */
class articleViewDividerView(
    private val dm: DeviceManager,
    private val viewModel: IArticleViewModel,
    private val highlighted: String,
    private val articleSettingModel: ArticleSettingModel,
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
    private val wordContext: MutableState<String>,
    private val isExpandedSummary: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(LazyItemScope: LazyItemScope) {
        // Header first, divider second, inside the same list item, so the line always sits
        // directly under the header and scrolls with it.
        articleViewUpperView(
            dm,
            viewModel,
            highlighted,
            articleSettingModel,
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
            isExpandedSummary
        )

        // Top padding of 10dp spaces the line from the header, and gray at 0.3 alpha keeps it
        // faint.
        HorizontalDivider(
            modifier = Modifier.padding(top = 10.dp),
            color = Color.Gray.copy(alpha = 0.3f)
        )
    }
}
