/*
 * Implements the article-list interface with local sample data: each fetch builds one fixed
 * article and appends randomized copies of it, making no network request.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.mutableStateListOf
import java.util.Date
import java.util.UUID
import kotlin.random.Random

class ArticlesTodayViewModelPreview : IArticlesTodayViewModel {
    override var articleInfos: MutableList<ArticleInfo> = mutableStateListOf()

    override fun fetchArticleInfos() {
        val articleInfo = ArticleInfo(
            UUID.randomUUID(),
            1,
            "Why Some White People Pretend to Be Black on Social Media Accounts",
            "为什么有些白人会在社交媒体上假装是黑人",
            "",
            "",
            732,
            2,
            Date(),
            CollectViewModel()
        )
        // Adds four copies (0..3 is inclusive), each with a fresh id and a word count from 0 to
        // 999; repeated calls keep appending.
        for (i in 0..3) {
            articleInfos.add(articleInfo.copy(id = UUID.randomUUID(), wordCnt = Random.nextInt(0, 1000)))
        }
    }
}
