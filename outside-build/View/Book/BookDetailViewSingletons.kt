/*
 * Holds one shared composable lambda wrapping BookDetailViewSpacerLambda, created once when the
 * object is first used, so every reference gets the same instance.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

object BookDetailViewSingletons {

    internal val spacerLambda: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        384398180,
        false,
        BookDetailViewSpacerLambda
    ) as Function3<LazyItemScope, Composer, Int, Unit>

}
