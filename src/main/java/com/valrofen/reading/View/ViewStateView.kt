/*
 * Shows full-screen app screens according to boolean flags held in the shared ViewStateModel,
 * MainViewModel and ShowArticleModel singletons. Each flag is checked on its own, so any number of
 * screens can be composed together, always in the fixed order of the checks below. Most screens
 * get their view model from a singleton, from DeviceManager or from ViewStateModel. The three
 * helper composables at the end instead create their view model with remember inside the flag
 * check, so that view model exists only while its screen is shown.
 */
package com.valrofen.reading.View

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.valrofen.reading.Dal.Article.ArticleCollectViewModel
import com.valrofen.reading.Dal.Article.ArticleViewModel
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.Phrase.PhraseCollectViewModel
import com.valrofen.reading.Dal.ReadRecordViewModel
import com.valrofen.reading.Dal.ReadingTimeTracker
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.View.Article.ArticleFinishReadingView
import com.valrofen.reading.View.Article.ArticleView
import com.valrofen.reading.View.Article.ArticlesTodayListView
import com.valrofen.reading.View.Article.EasyArticlesListView
import com.valrofen.reading.View.Article.EditorChoiceListView
import com.valrofen.reading.View.MyPage.ArticleCollectView
import com.valrofen.reading.View.MyPage.ReadRecordView
import com.valrofen.reading.View.MyPage.SettingView
import com.valrofen.reading.View.NoteAndHighlight.NoteAndHighlightCollectView
import com.valrofen.reading.View.NoteAndHighlight.NoteAndHighlightView
import com.valrofen.reading.View.Phrase.PhraseCollectView
import com.valrofen.reading.View.Privacy.PrivacyView
import com.valrofen.reading.View.SentenceAnalysis.SentenceAnalysisCollectView
import com.valrofen.reading.View.SentenceAnalysis.SentenceAnalysisView
import com.valrofen.reading.View.Stats.VocabularyStarMapLevelDetailView
import com.valrofen.reading.View.Stats.VocabularyStarMapView
import com.valrofen.reading.View.Word.WordQuizInArticleView
import com.valrofen.reading.View.Word.WordQuizView
import com.valrofen.reading.View.Word.WordReviewFinishView
import com.valrofen.reading.View.Word.WordReviewView

@Composable
fun ViewStateView(
    modifier: Modifier = Modifier
) {

    // Both singletons are read again on every recomposition; the local values only shorten the
    // flag checks below.
    val showModel = ViewStateModel.shared
    val deviceManager = DeviceManager.shared

    if (MainViewModel.shared.isShowArticlesTodayList) {
        // This view model comes from DeviceManager rather than remember, so its state survives the
        // list being hidden and shown again.
        ArticlesTodayListView(
            model = deviceManager.articlesTodayViewModel,
            modifier = Modifier.systemBarsPadding()
        )
    }
    if (MainViewModel.shared.isShowEasyArticlesList) {
        EasyArticlesListView(
            viewModel = deviceManager.easyArticlesViewModel,
            modifier = Modifier.systemBarsPadding()
        )
    }
    if (showModel.isShowEditorChoiceListView) {
        EditorChoiceListView(
            modifier = Modifier.systemBarsPadding()
        )
    }
    // Calling the helpers at this point keeps these two screens in the same order they would have
    // as inline checks.
    IsShowArticleCollect()
    IsShowReadRecord()
    if (MainViewModel.shared.isShowPhraseCollect) {
        PhraseCollectView(
            viewModel = PhraseCollectViewModel.shared,
            modifier = Modifier.systemBarsPadding()
        )
    }
    if (showModel.isShowSentenceAnalysisCollectView) {
        SentenceAnalysisCollectView(
            modifier = Modifier.systemBarsPadding()
        )
    }

    if (showModel.isShowNoteAndHighlightCollectView) {
        NoteAndHighlightCollectView(
            modifier = Modifier.systemBarsPadding()
        )
    }
    if (showModel.isShowVocabularyStarMapView) {
        VocabularyStarMapView(modifier = Modifier.systemBarsPadding())
    }
    if (showModel.isShowVocabularyStarMapLevelDetailView) {
        VocabularyStarMapLevelDetailView(modifier = Modifier.systemBarsPadding())
    }
    if (showModel.isShowWordQuizView) {
        WordQuizView(modifier = Modifier.systemBarsPadding().fillMaxSize())
    }

    // The article screen is composed after the list and collection screens and before the sentence
    // analysis and note screens.
    IsShowArticleView()
    if (showModel.isShowSentenceAnalysisView) {
        SentenceAnalysisView(
            viewModel = showModel.sentenceAnalysisViewModel,
            modifier = Modifier.systemBarsPadding()
        )
    }
    if (showModel.isShowNoteAndHighlightView) {
        NoteAndHighlightView(
            model = showModel.noteAndHighlightViewModel,
            modifier = Modifier.systemBarsPadding()
        )
    }

    if (MainViewModel.shared.isShowLoginView) {
        LoginView(
            modifier = Modifier.systemBarsPadding()
        )
    }

    if (MainViewModel.shared.isShowSettingView) {
        SettingView(
            modifier = Modifier.systemBarsPadding()
        )
    }

    if (MainViewModel.shared.isShowPrivacyView) {
        PrivacyView(
            modifier = Modifier.systemBarsPadding()
        )
    }
    // Every argument is read from the shared singletons at the moment this screen is composed.
    if (showModel.isShowFinishReadingView) {
        ArticleFinishReadingView(
            modifier = Modifier.systemBarsPadding(),
            articleID = ShowArticleModel.shared.articleId,
            minutes = (ReadingTimeTracker.shared.readingTime / 60)
        )
    }
    if (showModel.isShowWordReviewView) {
        WordReviewView(
            modifier = Modifier.systemBarsPadding()
        )
    }
    if (showModel.isShowWordReviewFinishView) {
        WordReviewFinishView(
            modifier = Modifier.systemBarsPadding()
        )
    }
    if (showModel.isShowWordQuizInArticleView) {
        WordQuizInArticleView(
            modifier = Modifier.systemBarsPadding().fillMaxSize()
        )
    }

}

/**
 * Unlike the other helpers, this one applies its modifier parameter to the screen it shows.
 */
@Composable
fun IsShowArticleView(
    modifier: Modifier = Modifier
) {
    val model = ShowArticleModel.shared
    if (model.isShowArticle) {
        // The remember call sits inside the flag check, so hiding the article drops this
        // ArticleViewModel and the next opening builds a new one. It has no key, so a change of
        // articleId while the screen stays shown keeps the same instance.
        val viewModel = remember { ArticleViewModel() }
        // articleId, activeIndex and highlighted come straight from the shared model, so whatever
        // sets isShowArticle must set them before this composes.
        ArticleView(
            viewModel = viewModel,
            collectModel = model.collectModel,
            articleId = model.articleId,
            activeIndex = model.activeIndex,
            highlighted = model.highlighted,
            modifier = modifier.systemBarsPadding().fillMaxSize()
        )

    }
}

/**
 * Shows the article collection screen only while MainViewModel.shared.isShowArticleCollect is
 * true.
 */
@Composable
fun IsShowArticleCollect(
    modifier: Modifier = Modifier
) {
    if (MainViewModel.shared.isShowArticleCollect) {

        // The ArticleCollectViewModel is created when the flag turns true and is dropped when it
        // turns false, so each opening starts from a fresh instance.
        val viewModel = remember { ArticleCollectViewModel() }

        ArticleCollectView(
            viewModel = viewModel,
            modifier = Modifier.systemBarsPadding()
        )
    }
}

/**
 * Shows the reading record screen only while MainViewModel.shared.isShowReadRecord is true.
 */
@Composable
fun IsShowReadRecord(
    modifier: Modifier = Modifier
) {

    if (MainViewModel.shared.isShowReadRecord) {

        // The ReadRecordViewModel is remembered only while the flag holds, so its state is not
        // kept once the screen is closed.
        val viewModel = remember { ReadRecordViewModel() }

        ReadRecordView(
            viewModel = viewModel,
            modifier = Modifier.systemBarsPadding()
        )
    }
}
