/*
 * Gives a lazy list key per index by calling key with the index and items[index].
 */
package com.valrofen.reading.View.Book

class BookDetailChapterKeyLambda(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<ChapterItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
