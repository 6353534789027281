/*
 * Holds Compose-observable state for showing an article, shared through one companion instance;
 * reset returns every field to its starting value and swaps in a fresh CollectViewModel.
 */
package com.valrofen.reading.Dal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Dal.Article.CollectViewModel

class ShowArticleModel {
    var isShowArticle by mutableStateOf(false)
    var articleId by mutableIntStateOf(-1)
    var activeIndex by mutableIntStateOf(-1)
    
    // 当前高亮的内容
    var highlighted by mutableStateOf("---")

    // 收藏相关的 ViewModel
    var collectModel = CollectViewModel()

    fun reset() {
        isShowArticle = false
        articleId = -1
        activeIndex = -1
        highlighted = "---"
        // collectModel is a plain var, not Compose state, so this reassignment does not itself
        // trigger recomposition.
        collectModel = CollectViewModel() // 重置收藏状态
    }

    companion object {
        val shared = ShowArticleModel()
    }
}
