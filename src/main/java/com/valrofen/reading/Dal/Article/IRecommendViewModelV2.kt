/*
 * Declares a second recommendation contract: plain string tags with an integer tagIndex, a mutable
 * article list, a fetch, and a refresh by difficulty and scene type.
 */
package com.valrofen.reading.Dal.Article

interface IRecommendViewModelV2 {
    // 变量
    var tags: List<String>
    var articleInfos: MutableList<ArticleInfo>
    var tagIndex:Int
    var isReadyToFetch: Boolean // 帮助表达的缓存控制变量

    // 业务操作
    fun fetchArticleInfos(tag:String, difficulty:Int, sceneType:String)
    fun refreshArticlesByDifficulty(difficulty: Int, sceneType: String)
}
