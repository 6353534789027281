/*
 * Shows a "today" article section: a headline row above a horizontal strip of at most five article
 * cards taken from an IArticlesTodayViewModel. On first composition, ArticlesTodayView retries
 * fetchArticleInfos while the list is still empty, then lays out headlineView and articlesListView
 * in a column. Neither child returns results to its caller; taps write to the shared singletons
 * MainViewModel.shared and ShowArticleModel.shared, which other screens are left to observe.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Dal.Article.IArticlesTodayViewModel
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Manager.DeviceManager
import kotlinx.coroutines.delay

@Composable
fun ArticlesTodayView(viewModel: IArticlesTodayViewModel, modifier: Modifier = Modifier) {
    val showArticleModel = ShowArticleModel.shared
    // The list state is created here and passed down, so scroll position survives recompositions
    // of articlesListView.
    val state = rememberLazyListState()

    // 每隔2秒获取一次数据，直到获取到数据或达到最大尝试次数
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this loop once each time the view enters composition. The
        // emptiness check comes before every call, so an already loaded list causes no fetch at
        // all, and there are at most three fetches. If the first fetch fills the list, the loop
        // ends at the next check, about 2 seconds later. If the list stays empty, the loop stops
        // after the third fetch and its delay, about 6 seconds in.
        var attempt = 0
        while (viewModel.articleInfos.isEmpty() && attempt < 3) {
            viewModel.fetchArticleInfos()
            attempt++
            delay(2000)
        }
    }

    // UI 开始
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 10 dp horizontal padding matches the LazyRow's 10 dp content padding, so the title
        // lines up with the first card.
        headlineView(modifier = Modifier.padding(horizontal = 10.dp))

        // 文章列表
        articlesListView(state, viewModel, showArticleModel)
    }
}

@Composable
private fun headlineView(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = "今日热文",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black
            )
            Text(
                text = "每日7点更新",
                fontSize = 14.sp,
                color = Color.Gray.copy(alpha = 0.7f),
                lineHeight = 14.sp
            )
        }
        // Only this text is clickable, and the tap does nothing here except set
        // isShowArticlesTodayList on the shared MainViewModel.
        Text(
            text = "查看全部 >",
            fontSize = 16.sp,
            color = Color.Black.copy(alpha = 0.7f),
            modifier = Modifier.clickable {
                MainViewModel.shared.isShowArticlesTodayList = true
            }
        )
    }
}

@Composable
private fun articlesListView(
    state: LazyListState,
    viewModel: IArticlesTodayViewModel,
    showArticleModel: ShowArticleModel,
    modifier: Modifier = Modifier
) {
    LazyRow(
        modifier = modifier.height(260.dp),
        state = state,
        contentPadding = PaddingValues(10.dp),
        reverseLayout = false,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 只显示前5篇文章
        val articleInfos = viewModel.articleInfos.take(5)
        // take(5) returns fewer items when the list is shorter. An empty list still leaves a blank
        // row 260 dp high. Without keys, items are identified by position.
        items(articleInfos) { articleInfo ->
            val collectModel = articleInfo.collectModel

            ArticleCardTodayView(
                info = articleInfo,
                model = collectModel,
                modifier = Modifier.clickable {
                    // Clear the previous article's state first, then set the id and collect model.
                    // isShowArticle is set last, so the article view opens with both values already
                    // in place.
                    showArticleModel.reset()
                    showArticleModel.articleId = articleInfo.articleID
                    showArticleModel.collectModel = articleInfo.collectModel
                    showArticleModel.isShowArticle = true
                }
            )
        }
    }
}

@Preview
@Composable
fun ArticlesTodayViewPreview() {
    // The isPreview flag is set on the shared DeviceManager before its articlesTodayViewModel is
    // read and passed in.
    DeviceManager.shared.isPreview = true
    ArticlesTodayView(viewModel = DeviceManager.shared.articlesTodayViewModel)
}
