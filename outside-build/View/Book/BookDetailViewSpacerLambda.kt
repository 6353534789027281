/*
 * Draws a 100 dp tall Spacer as a lazy list item; the object has no fields, and the shared
 * composable lambda in BookDetailViewSingletons wraps it.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3

internal object BookDetailViewSpacerLambda : Function3<LazyItemScope,Composer,Int, Unit>{
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Unlike the item classes it does not return early: the else branch holds all the drawing,
        // so a skip with flags 0x10 just falls through to the end.
        if (((p3 and 0x11) == 0x10) && p2.skipping) {
            p2.skipToGroupEnd()
        }
        else {
            if (isTraceInProgress()) {
                traceEventStart(384398180, p3, -1, "com.valrofen.reading.View.Book.ComposableSingletons\$BookDetailViewKt.lambda\$384398180.<anonymous> (BookDetailView.kt:253)")
            }

            Spacer(Modifier.height(100.dp), p2, 6)

            if (isTraceInProgress()) {
                traceEventEnd()
            }

        }
    }
}
