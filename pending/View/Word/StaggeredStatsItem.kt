package com.valrofen.reading.View.Word

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of the stats cell in the staggered grid; i carries the change flags passed in by the
 * parent.
 */
internal class StaggeredStatsItem(
    private val isLoggedIn: State<Boolean>
) : Function3<LazyStaggeredGridItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyStaggeredGridItemScope, composer: Composer, i: Int) {
        // Flags equal to 16 under mask 0x11 mean nothing changed, so when the composer may skip,
        // the earlier output is kept.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -2016523953,
                i,
                -1,
                "com.valrofen.reading.View.Word.WordCollectView.contentView.<anonymous>.<anonymous>.<anonymous> (WordCollectView.kt:293)"
            )
        }
        vocabularyStatsView(isLoggedIn = isLoggedIn, composer = composer, changed = 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
