/*
 * Draws the book detail header as one lazy list item by calling HeaderSection with the held book,
 * and returns early without drawing when the change flags allow a skip.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class BookDetailHeaderItem(
    private val book: BookDetail,
) : Function3<LazyItemScope,Composer,Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Skips only when bit 0x10 is set, bit 0x01 is clear and the composer is skipping; for
        // example flags 0x10 skip but 0x11 always draw.
        if (((p3 and 0x11) == 0x10) && p2.skipping) {
            p2.skipToGroupEnd()
            return
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -610568599,
                    p3,
                    -1,
                    "com.valrofen.reading.View.Book.BookDetailView.<anonymous>.<anonymous>.<anonymous> (BookDetailView.kt:224)"
                )
            }
            HeaderSection(book, null, p2, 0, 2)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
    }
}
