package com.valrofen.reading.View.Book

/**
 * Every chapter row shares the null content type.
 */
class BookDetailChapterContentTypeLambda(val items: List<ChapterItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The content type is always null; the lookup still checks the index
        items[index]
        return null
    }
}
