package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// 对应最外层 JSON（解析结果）

@Serializable
data class SentenceAnalysis(
    @SerialName("MainClause")
    val mainClauses: List<MainClause>,
    @SerialName("ModifiersAndClauses")
    val modifiersAndClauses: List<ModifierOrClause>,
    @SerialName("SentenceSplit")
    val sentenceSplit: List<SentenceSplitPart>,
    @SerialName("Translate")
    val translate: String,
    @SerialName("Summary")
    val summary: Summary
)
