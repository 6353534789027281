package com.valrofen.reading.View.Word

import com.valrofen.reading.Dal.Word.WordCollectInfoWithId

class ItemKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<WordCollectInfoWithId>
) : Function1<Int, Any?> {
    /**
     * Maps a position to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
