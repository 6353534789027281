/*
 * Pairs a collected phrase with a PhraseCollectModel, and holds createdAt as a Date rather than a
 * string.
 */
package com.valrofen.reading.Dal.Phrase

import java.util.Date

data class PhraseCollectItemWithCollectModel(
    val phrase: String,
    val articleID: Int,
    val paragraphIndex: Int,
    val trans: String,
    val createdAt: Date,
    val collectModel: PhraseCollectModel
)
