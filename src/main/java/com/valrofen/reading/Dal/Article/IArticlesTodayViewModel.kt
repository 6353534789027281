/*
 * Declares a view-model contract with a mutable article-info list and a single fetch operation.
 */
package com.valrofen.reading.Dal.Article

interface IArticlesTodayViewModel {
    var articleInfos: MutableList<ArticleInfo>
    // 业务操作
    fun fetchArticleInfos()
}
