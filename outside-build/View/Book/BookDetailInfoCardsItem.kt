/*
 * Draws the info cards of a book detail list as one lazy item, passing the held book to
 * InfoCardsSection unless the composer can skip it.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class BookDetailInfoCardsItem(
    private val book: BookDetail
) : Function3<LazyItemScope,Composer,Int,Unit> {

    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // The mask keeps bits 0x11, and only a result of exactly 0x10 with the composer skipping
        // leaves the previous output in place; for example 0x12 skips, while 0x13 does not.
        if (((p3 and 0x11) == 0x10) && p2.skipping) {
            p2.skipToGroupEnd()
            return
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1786203744,
                    p3,
                    -1,
                    "com.valrofen.reading.View.Book.BookDetailView.<anonymous>.<anonymous>.<anonymous> (BookDetailView.kt:229)"
                )
            }
            InfoCardsSection(book, null, p2, 0, 2)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
    }
}
