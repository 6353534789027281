/*
 * Shows a scrolling feed of recommended articles below a row of tag tabs, asking the view model
 * for the tag list and the "All" articles once when first composed. A watcher on the shared list
 * state asks for more articles under the current tag when the end of the list comes into view.
 * Tapping a tab refreshes the list for that tag and stores it on the view model. Tapping a card
 * fills the shared article model so the article can be shown.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Common.SceneType
import com.valrofen.reading.Dal.Article.IRecommendViewModel
import com.valrofen.reading.Dal.Article.RecommendViewModelPreview
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.ui.theme.drawTrapezoid

@Composable
fun ArticlesFeedView(viewModel: IRecommendViewModel, modifier: Modifier = Modifier) {
    val deviceManager = DeviceManager.shared
    val showArticleModel = ShowArticleModel.shared
    // Starts at "All" to match the fixed first tab and the first refresh, and is read both by the
    // tabs and by the scroll watcher.
    var currentTag by remember { mutableStateOf("All") }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on Unit, so this runs once when the view enters composition and not again on
    // recomposition.
    LaunchedEffect(key1 = Unit, block = {
        viewModel.fetchTagsToDisplay()
        viewModel.refreshArticlesByTag("All", 0, SceneType.ArticlesFeed.rawValue)
    })
    // Load more articles once the last item of the list becomes visible
    LaunchedEffect(listState) {
        // Emits each time the layout changes, so the check below can run many times while the end
        // stays visible.
        snapshotFlow { listState.layoutInfo }
            .collect {
                val lastVisibleItem = it.visibleItemsInfo.lastOrNull()
                // With 10 articles plus the trailing end text, totalItemsCount is 11, so this
                // fires once index 10 is visible; isReadyToFetch is the only gate against repeated
                // calls.
                if (lastVisibleItem != null && lastVisibleItem.index >= it.totalItemsCount - 1 && viewModel.isReadyToFetch) {
                    // currentTag is read through its state holder, so this uses the tab selected
                    // at the time of the fetch, not at launch.
                    viewModel.fetchArticleInfos(currentTag, 0, SceneType.ArticlesFeed.rawValue)
                }
            }
    }

    @Composable
    fun topBarButton(tag: String, text: String, modifier: Modifier = Modifier) {
        Box(
            modifier = Modifier
                .clickable {
                    // Tapping the tab that is already selected does nothing, so the list is not
                    // reloaded.
                    if (currentTag != tag) {
                        viewModel.refreshArticlesByTag(tag, 0, SceneType.ArticlesFeed.rawValue)
                        currentTag = tag
                        viewModel.setTagIndex(currentTag)
                    }
                }
                .then(
                    if (currentTag == tag) {
                        // Only the selected tab gets the trapezoid drawn behind it.
                        Modifier.drawTrapezoid(Color(0xFF9C27B0), .08f, .8f)
                    } else {
                        Modifier
                    }
                )) {
            Text(
                text = text,
                modifier = Modifier
                    .padding(horizontal = 5.dp)
                    .padding(bottom = 8.dp),
                fontSize = if (deviceManager.isPad) {
                    // Tablets use 21sp selected and 18sp otherwise; phones below use 18sp and
                    // 15sp, so the selected tab is always 3sp larger.
                    if (tag == currentTag) 21.sp else 18.sp
                } else {
                    if (tag == currentTag) 18.sp else 15.sp
                },
                fontWeight = if (tag == currentTag) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }

    @Composable
    fun topBarView(modifier: Modifier = Modifier) {
        LazyRow(
            modifier = modifier
                .background(Color.White)
                .fillMaxWidth()
                .padding(horizontal = 23.dp)
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                item {
                    // This tab is always first and does not come from viewModel.tags.
                    topBarButton(tag = "All", text = "推荐")
                }
                items(viewModel.tags) { tagItem ->
                    val tag = tagItem["key"]!!
                    // Each tag map must hold both "key" and "value", or the !! throws while the
                    // row is composed.
                    val text = tagItem["value"]!!
                    topBarButton(tag, text)
                }
            }
        )
    }

    @Composable
    fun recommendListView(modifier: Modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = modifier.background(
                Color.Gray.copy(alpha = 0.1f)
            )
        ) {
            // The tab row sits above the LazyColumn in the same Column, so it stays in place while
            // the articles scroll.
            topBarView()
            // Uses the same listState the load-more watcher reads.
            LazyColumn(
                modifier = Modifier,
                state = listState,
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = {
                    items(viewModel.articleInfos) { articleInfo ->
                        ArticleCardView(articleInfo, articleInfo.collectModel, modifier = Modifier.clickable {
                            // Reset first so fields left from the previous article are cleared.
                            // isShowArticle is set last, once id and collect model are in place.
                            showArticleModel.reset()
                            showArticleModel.articleId = articleInfo.articleID
                            showArticleModel.collectModel = articleInfo.collectModel
                            showArticleModel.isShowArticle = true
                        })
                    }
                    item {
                            // This end item also counts in totalItemsCount, which is why the
                            // load-more check compares against the last index.
                            Text(text = "推荐完毕")
                    }
                }
            )
        }
    }

    // The caller's modifier goes on this outer Box, while the list keeps its own fillMaxSize
    // default.
    Box(modifier = modifier) {
        recommendListView()
    }
}


@Preview(showBackground = true, showSystemUi = true)
@Composable
fun ArticlesFeedViewPreview() {
    // remember keeps a single preview view model across recompositions of the preview.
    ArticlesFeedView(remember { RecommendViewModelPreview() })
}
