/*
 * Draws one chapter row of a lazy list: it looks up the chapter at the given index in items and
 * passes it to ChapterRow inside a replace group, unless the change flags show both inputs
 * unchanged and the composer is skipping.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function4

class BookDetailChapterItemLambda(
    private val items: List<ChapterItem>,
    private val book: BookDetail
) : Function4<LazyItemScope,Int,Composer,Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        sourceInformation(p3, "C188@8866L26:LazyDsl.kt#428nma")
        var i = p4
        // Flags the caller left unset are filled in from the composer: 4 or 2 for a changed or
        // unchanged scope, and 32 or 16 for the index.
        if ((p4 and 6) == 0) {
            i = p4 or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 48) == 0) {
            i = i or (if (p3.changed(p2)) 32 else 16)
        }
        if ((i and 147) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    i,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
                )
            }
            val item = items[p2];
            p3.startReplaceGroup(1169448457);
            // With 10 chapters only index 9 counts as last; with none, size - 1 is -1 and no index
            // matches.
            ChapterRow(item, p2 == (book.chapters.size - 1), p3, 0);
            p3.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
