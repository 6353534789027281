package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.snapshots.SnapshotStateList

interface IArticleViewModel {
    // 文章
    var article:Article?
    var isFetchFinished:Boolean

    // 正文部分
    var isShowAudioView:Boolean
    var isShowPhraseView:Boolean
    var summary:String

    // 单词部分
    var isShowWordInfo:Boolean
    var translate:Map<String, String>?
    /**
     * Paragraph index to highlighted word indices. SnapshotStateList lets Compose recompose on
     * in-place edits.
     */
    var highlightMap:MutableMap<Int, SnapshotStateList<Int>>
    var noAudioPIndexList:List<Int>

    // 函数
    fun checkWordInHighlight(pIndex: Int, wIndex: Int): Boolean

    fun deleteWordInHighlight(pIndex: Int, wIndex: Int)

    fun addWordInHighlight(pIndex: Int, wIndex: Int)

    // 业务操作
    fun fetchArticle(id:Int)
    fun fetchHighlight(articleId:Int)
}
