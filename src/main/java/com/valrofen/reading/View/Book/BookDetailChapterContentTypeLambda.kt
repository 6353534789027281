package com.valrofen.reading.View.Book

import kotlin.jvm.functions.Function1

/**
 * Every chapter row shares the null content type.
 */
class BookDetailChapterContentTypeLambda(val items: List<ChapterItem>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        // The content type is always null; the lookup still checks the index
        items[it]
        return null
    }
}
