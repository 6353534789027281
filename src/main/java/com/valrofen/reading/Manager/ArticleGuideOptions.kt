/*
 * Constant string keys that identify two article user guides.
 */
package com.valrofen.reading.Manager

object ArticleGuideOptions {
    const val ARTICLE_SENTENCE_SELECTION = "article_sentence_selection"

    const val ARTICLE_WORD_CLICK = "article_word_click"
}
