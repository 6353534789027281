/*
 * Draws the table of contents item of the book detail list by passing the held book to
 * BookDetailViewTableOfContent, or skips it when nothing has changed.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class BookDetailTocItem(
    private val book: BookDetail
) : Function3<LazyItemScope,Composer,Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Skipping returns right after skipToGroupEnd, before any trace event starts; the skip
        // needs bit 0x10 set, bit 0x01 clear and the composer skipping, so 0x10 skips while 0x11
        // draws.
        if (((p3 and 0x11) == 0x10) && p2.skipping) {
            p2.skipToGroupEnd()
            return
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -338892253,
                    p3,
                    -1,
                    "com.valrofen.reading.View.Book.BookDetailView.<anonymous>.<anonymous>.<anonymous> (BookDetailView.kt:244)"
                )
            }
            BookDetailViewTableOfContent(book, null, p2, 0, 1)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
    }

}
