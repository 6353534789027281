/*
 * Contract for a word view model that fetches a word's details, optionally tied to an article
 * position or context, and toggles its collected and highlight state.
 */
package com.valrofen.reading.Dal.Word

interface IWordViewModel {
    var isFetchFinished: Boolean
    var wordInArticle: String
    var wordInfoInContext: String
    /**
     * Null until the first fetch completes.
     */
    var wordInfo: WordInfo?
    var isCollected: Boolean
    var isHighlight: Boolean
    var isShowSelf: Boolean

    fun fetchWordInfo(word: String)

    fun fetchWordInfoInContext(
        word: String,
        articleId: Int,
        pIndex: Int,
        wIndex: Int,
        wordContext: String,
    )

    /**
     * Takes the same article position arguments as fetchWordInfoInContext but no context string.
     */
    fun fetchWordInfoV2(
        word: String,
        articleId: Int,
        pIndex: Int,
        wIndex: Int,
    )

    fun handleCollectStatus(
        articleId: Int,
        pIndex: Int,
    )

    fun toggleIsHighlight(
        articleId: Int,
        pIndex: Int,
        wIndex: Int,
    )
}
