package com.valrofen.reading.Manager

import com.valrofen.reading.Common.SceneType
import com.valrofen.reading.Dal.Article.RecommendViewModel
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.NoteAndHighlight.ArticleNoteAndHighlightModel
import com.valrofen.reading.Dal.NoteAndHighlight.NoteAndHighlightViewModel
import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight
import com.valrofen.reading.Dal.NoticeViewModel
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysis
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.Stats.VocabularyStatsViewModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Dal.Word.WordQuizViewModel

class ViewLogicManager {
    /**
     * The same instance as ViewStateModel.shared, so the two spellings below are interchangeable.
     */
    val viewStateModel = ViewStateModel.shared

    // Close the article view and reset the article note and highlight model
    fun closeArticleView() {
        val showArticleModel = ShowArticleModel.shared
        showArticleModel.isShowArticle = false
        // If the word quiz is open, closing it later refetches stats with true, so this fetch is
        // skipped.
        if (!ViewStateModel.shared.isShowWordQuizView) {
            VocabularyStatsViewModel.shared.fetchUserVocabularyStats(false)
        }
        ArticleNoteAndHighlightModel.shared.reset()
    }

    // Close the word quiz view and reset the quiz, then fetch vocabulary stats
    fun closeWordQuizView() {
        // The view is hidden before the quiz state is reset.
        ViewStateModel.shared.isShowWordQuizView = false
        WordQuizViewModel.shared.reset()
        VocabularyStatsViewModel.shared.fetchUserVocabularyStats(true)
    }

    // Close the word review finish view and fetch vocabulary stats
    fun closeWordReviewFinishView() {
        ViewStateModel.shared.isShowWordReviewFinishView = false
        VocabularyStatsViewModel.shared.fetchUserVocabularyStats(true)
    }

    // Open the word review view
    fun openWordReviewView() {
        ViewStateModel.shared.isShowWordReviewView = true
    }

    // Open the sentence analysis view with updated sentence analysis
    fun openSentenceAnalysisView(
        sentenceAnalysis: SentenceAnalysis,
        isFullSize: Boolean,
        articleID: Int,
        pIndex: Int,
        startOffset: Int,
        endOffset: Int,
        isCollected: Boolean,
        updateCollect: (Boolean) -> Unit
    ) {
        // A new view model on every open, so nothing from an earlier sentence carries over.
        val sentenceAnalysisViewModel = SentenceAnalysisViewModel().apply {
            updateSentenceAnalysis(sentenceAnalysis)
            this.isFullSize = isFullSize
            this.articleID = articleID
            this.paragraphIndex = pIndex
            this.startOffset = startOffset
            this.endOffset = endOffset
            this.isCollected = isCollected
            this.updateCollect = updateCollect
        }
        // The model is assigned before the flag is raised, so the shown view reads this model, not
        // the previous one.
        viewStateModel.sentenceAnalysisViewModel = sentenceAnalysisViewModel
        viewStateModel.isShowSentenceAnalysisView = true
    }

    // Open a new note and highlight view with the specified parameters
    fun openNewNoteAndHighlightView(articleID: Int, pIndex: Int, startOffset: Int, endOffset: Int, selectedText: String) {
        val model = NoteAndHighlightViewModel().apply {
            loadHighlight(articleID, pIndex, startOffset, endOffset, selectedText)
        }
        // Same order as for sentence analysis: model first, then the flag that shows it.
        viewStateModel.noteAndHighlightViewModel = model
        viewStateModel.isShowNoteAndHighlightView = true
    }

    // Open an existing note and highlight view with the provided user highlight data
    fun openExistNoteAndHighlightView(userHighlight: UserHighlight) {
        val model = NoteAndHighlightViewModel().apply {
            loadExistHighlight(userHighlight)
        }
        viewStateModel.noteAndHighlightViewModel = model
        viewStateModel.isShowNoteAndHighlightView = true
    }

    // Handle the completion of login, update the main view model, fetch articles, stats, and show login finished message
    fun loginFinish() {
        MainViewModel.shared.isShowLoginView = false
        // Both feeds are refreshed, each with its own scene key, so they reflect the logged-in
        // user.
        RecommendViewModel.fypModel.refreshArticleInfos(SceneType.FYP.rawValue)
        RecommendViewModel.articlesFeedModel.refreshArticleInfos(SceneType.ArticlesFeed.rawValue)
        VocabularyStatsViewModel.shared.fetchUserVocabularyStats(true)
        // This message is shown only after the refreshes have been started.
        NoticeViewModel.shared.isShowLoginFinished = true
    }

    companion object {
        val shared = ViewLogicManager()
    }
}
