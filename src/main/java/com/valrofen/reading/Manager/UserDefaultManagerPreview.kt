/*
 * Fixed in-memory settings for previews: properties start from literal defaults, and paragraph
 * positions are never stored.
 */
package com.valrofen.reading.Manager

import com.valrofen.reading.Common.ConstantsPlayWordPronAuto

class UserDefaultManagerPreview : IUserDefaultManager {
    override var fontSizeOffset: Int = 0
    override var isTranslationCovered: Boolean = false
    override var isShowArticleTranslation: Boolean = true
    override var isHighlightWordSearched: Boolean = true
    override var font: String = "SourceSerif4"
    override var playWordPronAuto: String = ConstantsPlayWordPronAuto.UK
    /**
     * Only the word-click guide starts as finished.
     */
    override var finishedArticleUserGuides: Map<String, Boolean> = mapOf(ArticleGuideOptions.ARTICLE_WORD_CLICK to true)

    // Preview has no stored paragraph index
    override suspend fun loadArticlePIndex(articleId: Int): Int {
        return -1
    }

    /**
     * Drops the index, so loadArticlePIndex still returns -1.
     */
    override fun saveArticlePIndex(articleId: Int, index: Int) {}
}
