/*
 * Implements the same interface with fixed tags and an empty article list. Fetch and refresh do
 * nothing, so the list stays empty. tagIndex is a plain Int rather than Compose state.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.mutableStateListOf

class RecommendViewModelV2Preview: IRecommendViewModelV2 {

    override var articleInfos: MutableList<ArticleInfo> = mutableStateListOf<ArticleInfo>()
    override var tags: List<String> = listOf("初级", "中级", "中高级", "高级", "精通")
    override var tagIndex: Int = 0
    override var isReadyToFetch: Boolean = true

    // Preview stub: no fetching
    override fun fetchArticleInfos(
        tag: String,
        difficulty: Int,
        sceneType: String
    ) {
    }

    // Preview stub: no refreshing
    override fun refreshArticlesByDifficulty(
        difficulty: Int,
        sceneType: String,
    ) {
    }
}
