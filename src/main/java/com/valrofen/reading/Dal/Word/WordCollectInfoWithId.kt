/*
 * Holds one collected word with its translation and article paragraph position, keyed by a UUID.
 */
package com.valrofen.reading.Dal.Word

import java.util.UUID

data class WordCollectInfoWithId(
    val id: UUID,
    val word: String,
    val articleId: Int,
    val paragraphIndex: Int,
    val translation: String,
    val wordInArticle: String,
)
