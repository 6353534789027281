/*
 * Declares a recommendation view-model contract: tags held as string maps, a mutable article-info
 * list, and operations that fetch, replace or refresh articles by tag, difficulty and scene type.
 */
package com.valrofen.reading.Dal.Article

interface IRecommendViewModel {
    // 变量
    var tags: MutableList<Map<String, String>>
    var articleInfos: MutableList<ArticleInfo>
    var isReadyToFetch: Boolean // 帮助表达的缓存控制变量

    // 业务操作
    fun refreshArticleInfos(sceneType: String)
    fun fetchTagsToDisplay()
    fun fetchArticleInfos(tag:String, difficulty:Int, sceneType:String)
    fun setTagIndex(key:String)
    fun replaceArticleInfos(tag:String, difficulty:Int, sceneType:String)
    fun refreshArticlesByTag(tag: String, difficulty: Int, sceneType: String)
}
