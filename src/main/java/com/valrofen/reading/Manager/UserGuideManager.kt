/*
 * Holds the two article guide options in order, as a reassignable top-level list.
 */
package com.valrofen.reading.Manager

var articleGuides = listOf(
    ArticleGuideOptions.ARTICLE_WORD_CLICK,
    ArticleGuideOptions.ARTICLE_SENTENCE_SELECTION
)
