/*
 * Contract for a view model that loads collected words into a mutable list, driven by a mode and a
 * readiness flag.
 */
package com.valrofen.reading.Dal.Word

interface IWordCollectViewModel {
    fun refreshAndFetchWordCollect()

    fun fetchWordCollect()

    var mode: Int

    var wordCollect: MutableList<WordCollectInfoWithId>

    var isReadyToFetch: Boolean
}
