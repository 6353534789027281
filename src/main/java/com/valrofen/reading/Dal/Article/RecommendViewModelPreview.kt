/*
 * Supplies fixed, locally built article and tag data through IRecommendViewModel, with no network
 * call. Both lists are Compose snapshot lists, so composables that read them recompose whenever
 * fetch, replace or refresh changes them. The refresh methods clear the list and then call
 * fetchArticleInfos.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.mutableStateListOf
import com.valrofen.reading.Common.SceneType
import java.util.Date
import java.util.UUID
import kotlin.random.Random

class RecommendViewModelPreview : IRecommendViewModel{
    override var articleInfos: MutableList<ArticleInfo> = mutableStateListOf()
    /**
     * Always true here, since nothing in this class changes it.
     */
    override var isReadyToFetch: Boolean = true
    override var tags: MutableList<Map<String, String>> = mutableStateListOf()

    override fun fetchTagsToDisplay() {
        // Appends rather than replaces, so each call adds another eight key/value maps.
        tags.addAll(listOf(
            mutableMapOf("key" to "history", "value" to "历史"),
            mutableMapOf("key" to "politics", "value" to "政治"),
            mutableMapOf("key" to "music", "value" to "音乐"),
            mutableMapOf("key" to "sports", "value" to "体育"),
            mutableMapOf("key" to "economics", "value" to "经济"),
            mutableMapOf("key" to "world", "value" to "世界"),
            mutableMapOf("key" to "health", "value" to "健康"),
            mutableMapOf("key" to "movie", "value" to "电影"),
            ))
    }
    override fun fetchArticleInfos (tag:String, difficulty:Int, sceneType:String)
    {
        // Sample article used as a template for the preview list
        val articleInfoPreview = ArticleInfo(UUID.randomUUID(), 1,
            "Why Some White People Pretend to Be Black on Social Media Accounts",
            "为什么有些白人会在社交媒体上假装是黑人",
            "", "", 732, 2, Date(), CollectViewModel())

        // Tag and difficulty are ignored. Only the scene type sets the count: three items for FYP,
        // five for any other value.
        if (sceneType == SceneType.FYP.rawValue){
            for(i in 1..3){
                // Each copy gets a new random UUID and a word count from 0 to 999, because
                // nextInt's upper bound is exclusive.
                articleInfos.add(articleInfoPreview.copy(UUID.randomUUID(), wordCnt = Random.nextInt(0,1000)))
            }
        } else{
            for(i in 1..5){
                articleInfos.add(articleInfoPreview.copy(UUID.randomUUID(), wordCnt = Random.nextInt(0,1000)))
            }

            println(articleInfos)
        }


    }

    override fun replaceArticleInfos(tag:String, difficulty:Int, sceneType:String)
    {
        // Sample article used as a template for the preview list
        val articleInfoPreview = ArticleInfo(UUID.randomUUID(), 1,
            "Why Some White People Pretend to Be Black on Social Media Accounts",
            "为什么有些白人会在社交媒体上假装是黑人",
            "", "", 732, 2, Date(), CollectViewModel())

        // Overwrites slots 0, 1 and 2 in place, so the list must already hold at least three items
        // or indexing throws.
        for(i in 0..2){
            articleInfos[i] = articleInfoPreview.copy(UUID.randomUUID(), wordCnt = Random.nextInt(0,1000))
        }

    }

    override fun setTagIndex(key:String)
    {
        print(key)
    }

    override fun refreshArticleInfos(sceneType:String)
    {
        // Clearing first makes the fetch rebuild the list instead of appending to the old items.
        articleInfos.clear()
        this.fetchArticleInfos("All",0, sceneType)
    }

    override fun refreshArticlesByTag(tag:String, difficulty:Int, sceneType:String)
    {
        articleInfos.clear()
        this.fetchArticleInfos(tag, difficulty, sceneType)
    }
}
