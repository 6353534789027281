package com.valrofen.reading.Dal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Dal.NoteAndHighlight.NoteAndHighlightViewModel
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel

/**
 * Every property is Compose state, so composables that read it recompose whenever it is
 * reassigned.
 */
class ViewStateModel {
    // ========== Navigation Controls ==========
    
    var isShowFinishReadingView by mutableStateOf(false)
    
    /**
     * Each flag is set independently; nothing here stops several views from being shown at once.
     */
    var isShowWordQuizInArticleView by mutableStateOf(false)
    
    var isShowWordReviewView by mutableStateOf(false)
    var isShowWordQuizView by mutableStateOf(false)
    var isShowWordReviewFinishView by mutableStateOf(false)
    var isShowVocabularyStarMapView by mutableStateOf(false)
    
    // Vocabulary Star Map Level Detail View
    var isShowVocabularyStarMapLevelDetailView by mutableStateOf(false)
    
    // Sentence Analysis View
    var isShowSentenceAnalysisView by mutableStateOf(false)
    
    // Sentence Analysis Collect View
    var isShowSentenceAnalysisCollectView by mutableStateOf(false)
    
    // Editor's Choice List View
    var isShowEditorChoiceListView by mutableStateOf(false)
    
    // Note and Highlight View
    var isShowNoteAndHighlightView by mutableStateOf(false)
    
    // Note and Highlight Collect View
    var isShowNoteAndHighlightCollectView by mutableStateOf(false)
    
    // ========== Shared ViewModels ==========
    
    // Sentence Analysis View ViewModel
    var sentenceAnalysisViewModel by mutableStateOf(SentenceAnalysisViewModel())
    
    // Note and Highlight View ViewModel
    var noteAndHighlightViewModel by mutableStateOf(NoteAndHighlightViewModel())
    
    // ========== Article View ==========
    
    var isArticleViewFullSize by mutableStateOf(true)
    
    // ========== Singleton ==========
    
    companion object {
        // Created once on first access and kept for the process lifetime, so every caller shares
        // these flags.
        val shared = ViewStateModel()
    }
}
