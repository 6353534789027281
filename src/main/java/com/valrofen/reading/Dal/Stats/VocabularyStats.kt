package com.valrofen.reading.Dal.Stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单词数据统计
 * @property weeklyNewlyAcquiredCnt 本周新掌握单词数
 * @property weeklyFortifiedCnt 本周巩固单词数
 * @property totalGraspCnt 共掌握单词数
 * @property weeklyGraspCnt 本周共掌握单词数
 * @property totalAlmostGraspCnt 累计快掌握单词数
 * @property weeklyNewlyAcquiredWords 本周新掌握单词列表
 * @property weeklyFortifiedWords 本周巩固单词列表
 * @property totalGraspWords 共掌握单词列表
 */
@Serializable
data class VocabularyStats(
    @SerialName("weekly_newly_acquired_cnt")
    val weeklyNewlyAcquiredCnt: Int,
    @SerialName("weekly_fortified_cnt")
    val weeklyFortifiedCnt: Int,
    @SerialName("total_grasp_cnt")
    val totalGraspCnt: Int,
    @SerialName("weekly_grasp_cnt")
    val weeklyGraspCnt: Int,
    @SerialName("total_almost_grasp_cnt")
    val totalAlmostGraspCnt: Int,
    @SerialName("weekly_newly_acquired_words")
    val weeklyNewlyAcquiredWords: List<String>?,
    @SerialName("weekly_fortified_words")
    val weeklyFortifiedWords: List<String>?,
    @SerialName("total_grasp_words")
    val totalGraspWords: List<String>?
)
