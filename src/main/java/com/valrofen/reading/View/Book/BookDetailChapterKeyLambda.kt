package com.valrofen.reading.View.Book

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class BookDetailChapterKeyLambda(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<ChapterItem>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        // An index outside items throws before key is called.
        return key.invoke(p1, items[p1])
    }
}
