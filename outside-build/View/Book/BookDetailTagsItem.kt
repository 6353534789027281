/*
 * Draws the tag list of a book detail screen as a lazy item by handing the held book to
 * BookDetailViewTagsView.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class BookDetailTagsItem(
    private val book: BookDetail
) : Function3<LazyItemScope,Composer,Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // A skip needs all three of these: the composer skipping, bit 0x10 set and bit 0x01 clear;
        // otherwise the tags view is called, with trace start and end around it only while tracing
        // is on.
        if (((p3 and 0x11) == 0x10) && p2.skipping) {
            p2.skipToGroupEnd()
            return
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1062182686,
                    p3,
                    -1,
                    "com.valrofen.reading.View.Book.BookDetailView.<anonymous>.<anonymous>.<anonymous> (BookDetailView.kt:239)"
                )
            }
            BookDetailViewTagsView(book, null, p2, 0, 1)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
    }
}
