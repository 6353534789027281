package com.valrofen.reading.View.Book

// 书籍详情数据类
data class BookDetail(
    val titleEn: String,
    val titleCn: String,
    val author: String,
    val coverUrl: String,
    val description: String,
    val tags: List<String>,
    val wordCount: Int,
    val difficultyLevel: String,
    val difficultyStars: Float,
    val honors: List<String>,
    val chapters: List<ChapterItem>
)
