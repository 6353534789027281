package com.valrofen.reading.View.Book

// 定义章节数据类
data class ChapterItem(
    val index: Int,
    val titleEn: String,
    val titleCn: String
)
