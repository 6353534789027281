package com.valrofen.reading.Dal.Article

import kotlinx.serialization.Serializable

// 可序列化的内容片段数据类
@Serializable
data class ContentPart(
    val index: Int,
    val type: String,
    val content: String
)
