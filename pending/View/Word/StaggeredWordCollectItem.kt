package com.valrofen.reading.View.Word

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.valrofen.reading.Dal.Word.IWordCollectViewModel
import com.valrofen.reading.Dal.Word.IWordViewModel
import com.valrofen.reading.Dal.Word.WordCollectInfoWithId
import com.valrofen.reading.Dal.Word.WordViewModel
import com.valrofen.reading.Dal.Word.WordViewModelPreview
import com.valrofen.reading.Manager.DeviceManager

/**
 * Grid cell for one collected word; isInReviewMode is read during composition, so changing it
 * recomposes the cell.
 */
internal class StaggeredWordCollectItem(
    private val word: WordCollectInfoWithId,
    private val dm: DeviceManager,
    private val viewModel: IWordCollectViewModel,
    private val isInReviewMode: MutableState<Boolean>
) : Function3<LazyStaggeredGridItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyStaggeredGridItemScope, composer: Composer, i: Int) {
        // Flags equal to 16 under mask 0x11 mean nothing changed, so when the composer may skip,
        // the earlier output is kept.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing wraps the body only while a trace is recording, and each start must be matched
        // by the end below.
        if (isTraceInProgress()) {
            traceEventStart(
                -997586969,
                i,
                -1,
                "com.valrofen.reading.View.Word.WordCollectView.contentView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WordCollectView.kt:296)"
            )
        }
        // Preview builds use a stub view model instead of the real one.
        val wordViewModel: IWordViewModel = if (dm.isPreview()) WordViewModelPreview() else WordViewModel()
        val isInReviewModeValue by isInReviewMode
        // changed = 0 passes no stability information, so WordCollectInfoView compares its own
        // arguments.
        WordCollectInfoView(
            wordWithId = word,
            wordViewModel = wordViewModel,
            isInReviewMode = isInReviewModeValue,
            wordCollectViewModel = viewModel,
            composer = composer,
            changed = 0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
