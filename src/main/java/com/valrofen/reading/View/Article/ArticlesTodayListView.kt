/*
 * Shows a full-screen list of today's articles, with a top bar holding a back button and a centred
 * title. Both the system back gesture and the back button close the screen by setting
 * `MainViewModel.shared.isShowArticlesTodayList` to false. Tapping a card fills the shared
 * `ShowArticleModel` with that article's id and collect model and then raises its `isShowArticle`
 * flag. The list renders `model.articleInfos` as it is, so the model must already hold its data,
 * as the preview does by fetching first.
 */
package com.valrofen.reading.View.Article

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.R
import com.valrofen.reading.Dal.Article.ArticlesTodayViewModelPreview
import com.valrofen.reading.Dal.Article.IArticlesTodayViewModel
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ShowArticleModel

/**
 * 今日热文视图
 */
@Composable
fun ArticlesTodayListView(model: IArticlesTodayViewModel, modifier: Modifier = Modifier) {
    // The shared instance is passed down so every card's click handler writes to the same object.
    val showArticleModel = ShowArticleModel.shared
    // Scroll position is remembered here and passed into the list, so it lives as long as this
    // screen stays in composition.
    val listState = rememberLazyListState()

    // While this screen is composed, system back is intercepted and only flips the visibility
    // flag, matching the back button.
    BackHandler { MainViewModel.shared.isShowArticlesTodayList = false }
    val interactionSource = remember { MutableInteractionSource() }
    // The empty clickable with no indication consumes taps on blank areas without a ripple, so
    // they are not passed to content drawn underneath.
    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable(
                interactionSource, indication = null
            ) {},
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        topBarView()
        HorizontalDivider(
            thickness = 1.dp,
            color = Color.Gray.copy(alpha = 0.3f)
        )
        recommendListView(listState, model, showArticleModel)
    }
}

/**
 * 返回按钮
 */
@Composable
private fun backButtonView() {
    // This writes the same flag as the BackHandler, so both ways of leaving close the screen
    // identically.
    IconButton(
        onClick = { MainViewModel.shared.isShowArticlesTodayList = false },
    ) {
        Icon(
            painter = painterResource(R.drawable.arrow_back_ios),
            contentDescription = "",
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * 顶栏视图
 */
@Composable
private fun topBarView(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        backButtonView()
        // The two equal-weight spacers split the leftover width evenly around the title. The
        // title's 40dp end padding shifts it left to offset the back button.
        Spacer(Modifier.weight(1f))
        Text(
            text = "今日热文",
            modifier = Modifier.padding(end = 40.dp),
            fontSize = 18.sp
        )
        Spacer(Modifier.weight(1f))
    }
}

/**
 * 推荐文章列表
 *
 * @param showArticleModel 展示文章的 Model。
 */
@Composable
private fun recommendListView(
    listState: LazyListState,
    model: IArticlesTodayViewModel,
    showArticleModel: ShowArticleModel,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Column(
        modifier = modifier.background(Color.Gray.copy(alpha = 0.1f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyColumn(
            modifier = Modifier.padding(5.dp),
            state = listState,
            contentPadding = PaddingValues(5.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No key is given, so each item's composition state follows its position in
            // `articleInfos`.
            items(model.articleInfos) { item ->
                val collectModel = item.collectModel
                // The lambda is rebuilt only when the shared model or the item changes.
                val click = remember(showArticleModel, item) {
                    {
                        // Resetting first keeps fields from a previously opened article from
                        // carrying over. The flag is set last, after the id and collect model are
                        // in place.
                        showArticleModel.reset()
                        showArticleModel.articleId = item.articleID
                        showArticleModel.collectModel = item.collectModel
                        showArticleModel.isShowArticle = true
                    }
                }
                ArticleCardView(
                    item,
                    collectModel,
                    modifier = Modifier.clickable { click() }
                )
            }
        }
    }
}


@Preview
@Composable
fun ArticlesTodayListViewPreview() {
    val model = ArticlesTodayViewModelPreview()
    // Data is fetched before composing because the list reads `articleInfos` directly.
    model.fetchArticleInfos()
    ArticlesTodayListView(model)
}
