/*
 * Shows a paged list of beginner articles (tag "All", difficulty 1) under a top bar with a back
 * button, all driven by an IRecommendViewModel. On first composition it fetches a page only if the
 * model holds none. A layout watcher then asks for another page each time the last list item is
 * visible and the model says it is ready. Back, from the system or the bar button, runs goBack,
 * which clears MainViewModel's shared flag and refreshes the model for the FYP scene. Tapping a
 * card fills the shared ShowArticleModel and sets it to show that article.
 */
package com.valrofen.reading.View.Article

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Common.SceneType
import com.valrofen.reading.Dal.Article.IRecommendViewModel
import com.valrofen.reading.Dal.Article.RecommendViewModelPreview
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ShowArticleModel

@Composable
fun EasyArticlesListView(viewModel: IRecommendViewModel, modifier: Modifier = Modifier) {
    val showArticleModel = ShowArticleModel.shared

    val state = rememberLazyListState()
    LaunchedEffect(Unit) {
        // The size check stops a return to this screen from fetching the first page again when the
        // model already holds articles.
        if (viewModel.articleInfos.size == 0) {
            viewModel.fetchArticleInfos(tag = "All", difficulty = 1, sceneType = SceneType.ArticlesFeed.rawValue)
        }
    }
    // Load the next page once the last item becomes visible
    LaunchedEffect(state) {
        // snapshotFlow emits on every layout change, so this check runs repeatedly while the end
        // stays visible; isReadyToFetch keeps those repeats from starting overlapping fetches.
        snapshotFlow { state.layoutInfo }.collect {
            val lastVisibleIndex = it.visibleItemsInfo.lastOrNull()?.index
            // totalItemsCount includes the trailing empty item, so with 20 articles there are 21
            // items and an index of 20 passes. With no articles the count is 1 and index 0 passes,
            // so an empty list also triggers a fetch when the model is ready.
            val isLastVisible = lastVisibleIndex != null && lastVisibleIndex >= it.totalItemsCount - 1
            if (isLastVisible) {
                if (viewModel.isReadyToFetch) {
                    viewModel.fetchArticleInfos(tag = "All", difficulty = 1, sceneType = SceneType.ArticlesFeed.rawValue)
                }
            }
        }
    }

    // System back closes the list as the back button does.
    BackHandler {
        goBack(viewModel)
    }

    // The clickable has an empty handler and no indication, so taps on blank areas of the screen
    // are absorbed without a ripple.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { }
    ) {
        topBarView(viewModel)
        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
        recommendListView(state, viewModel, showArticleModel)
    }
}

/**
 * Both back paths share this. It hides the list through the app-wide flag and reloads the model
 * for the FYP scene, moving it off the ArticlesFeed scene that this view pages with.
 */
private fun goBack(model: IRecommendViewModel) {
    MainViewModel.shared.isShowEasyArticlesList = false
    model.refreshArticlesByTag("All", 1, SceneType.FYP.rawValue)
}

@Composable
private fun backButtonView(model: IRecommendViewModel, modifier: Modifier = Modifier) {
    IconButton(
        onClick = {
            goBack(model)
        },
        modifier = Modifier
    ) {
    }
}

@Composable
private fun topBarView(model: IRecommendViewModel, modifier: Modifier = Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
    ) {
        backButtonView(model)
        Spacer(modifier = Modifier.weight(1f))
        Text(text = "入门文章精选",
            fontSize = 18.sp,
            modifier = Modifier
                .padding(end = 40.dp)
            )
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun recommendListView(
    state: LazyListState,
    model: IRecommendViewModel,
    showArticleModel: ShowArticleModel,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier.background(Color.Gray.copy(alpha = 0.1f))
    ) {
        LazyColumn(
            state = state,
            contentPadding = PaddingValues(5.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The card's model is written in order: reset clears the previous article's state,
            // then the ID and collect model are set. isShowArticle is set last, so whatever
            // watches it sees a complete article.
            items(model.articleInfos,
                itemContent = {
                    ArticleCardView(it, it.collectModel,
                        modifier = Modifier.clickable(onClick = {
                            showArticleModel.reset()
                            showArticleModel.articleId = it.articleID
                            showArticleModel.collectModel = it.collectModel
                            showArticleModel.isShowArticle = true
                        })
                    )
                })
            // This empty item adds one to totalItemsCount, which the end-of-list check above
            // relies on.
            item {
            }
        }
    }
}

@Preview(showBackground = false)
@Composable
fun EasyArticlesListViewPreview() {
    // Passes the preview model so the layout can render without the real data layer.
    EasyArticlesListView(RecommendViewModelPreview())
}
