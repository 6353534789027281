package com.valrofen.reading.Manager

/**
 * These same strings are the keys of finishedArticleUserGuides.
 */
var articleGuides = listOf(
    "article_word_click",
    "article_sentence_selection"
)
