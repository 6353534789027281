/*
 * Stored preferences for article reading and user-guide progress, plus a per-article PIndex whose
 * load is a suspend call and may return null.
 */
package com.valrofen.reading.Manager

interface IUserDefaultManager {

    var isShowArticleTranslation: Boolean
    var isHighlightWordSearched: Boolean
    var isTranslationCovered: Boolean
    var fontSizeOffset: Int
    var font: String
    var playWordPronAuto: String
    var finishedArticleUserGuides: Map<String, Boolean>

    fun saveArticlePIndex(articleId: Int, index: Int)
    suspend fun loadArticlePIndex(articleId: Int): Int?

}
