package com.valrofen.reading.View.Word

import com.valrofen.reading.Dal.Word.WordCollectInfoWithId

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<WordCollectInfoWithId>
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and asks contentType for it; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
