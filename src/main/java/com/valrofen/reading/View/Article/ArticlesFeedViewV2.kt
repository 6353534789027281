/*
 * Shows a feed of articles filtered by difficulty tag, with a row of tag buttons on top, a lazily
 * loaded list of article cards below, and an end-of-list footer. ArticlesFeedViewV2 loads the
 * first page on entry and watches the list's layout to request another page when the footer comes
 * into view. topBarButton switches tags by refreshing the view model and then storing the new
 * index. Tapping a card writes the chosen article into the shared ShowArticleModel. The view
 * model's tagIndex is zero-based, while the difficulty passed to the view model and to
 * difficultyToColor is tagIndex + 1.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Common.SceneType
import com.valrofen.reading.Dal.Article.IRecommendViewModelV2
import com.valrofen.reading.Dal.Article.RecommendViewModelV2Preview
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Util.difficultyToColor
import com.valrofen.reading.ui.theme.drawTrapezoid

@Composable
fun ArticlesFeedViewV2(
    viewModel: IRecommendViewModelV2,
    modifier: Modifier = Modifier
) {
    val devManager = DeviceManager.shared
    val showArticleModel = ShowArticleModel.shared
    val coroutineScope = rememberCoroutineScope()
    val state = rememberLazyListState()

    // Keyed on Unit, so it runs once each time this view enters composition; tagIndex 0 requests
    // difficulty 1.
    LaunchedEffect(Unit) {
        viewModel.refreshArticlesByDifficulty(viewModel.tagIndex + 1, SceneType.ArticlesFeed.rawValue)
    }

    LaunchedEffect(state) {
        // snapshotFlow emits on each layout change while scrolling. Because the footer item is
        // always last, totalItemsCount is articleInfos.size + 1, so the check below fires when the
        // footer is visible. For example, 10 articles make 11 items, and the footer at index 10
        // satisfies 10 >= 10. The footer can stay visible across many emissions, so isReadyToFetch
        // is the only thing standing between those emissions and repeated fetch calls.
        snapshotFlow { state.layoutInfo }
            .collect { layoutInfo ->
                val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                // Null when no items are laid out yet, in which case nothing is fetched.
                if (lastVisibleItem != null) {
                    val totalItemsCount = layoutInfo.totalItemsCount
                    if (lastVisibleItem.index >= totalItemsCount - 1 && viewModel.isReadyToFetch) {
                        // Load the next page once the last item is visible
                        viewModel.fetchArticleInfos("All", viewModel.tagIndex + 1, SceneType.ArticlesFeed.rawValue)
                    }
                }
            }
    }

    Box(modifier = modifier) {
        recommendListView(state, viewModel, showArticleModel, devManager)
    }
}

@Composable
private fun topBarButton(
    viewModel: IRecommendViewModelV2,
    devManager: DeviceManager,
    index: Int,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // Tapping the active tag does nothing. Otherwise the refresh receives the new
                // difficulty, index + 1, directly, so it does not depend on tagIndex being updated
                // first.
                if (viewModel.tagIndex != index) {
                    viewModel.refreshArticlesByDifficulty(index + 1, SceneType.ArticlesFeed.rawValue)
                    viewModel.tagIndex = index
                }
            }
            .then(
                if (viewModel.tagIndex == index) {
                    // Only the selected tag draws a trapezoid behind it, tinted with its
                    // difficulty's color; the other tags add no drawing.
                    Modifier.drawTrapezoid(
                        difficultyToColor(index + 1),
                        0.08f,
                        0.8f
                    )
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Selected tags use 21sp on a pad and 18sp elsewhere, and unselected tags use 18sp and
        // 15sp. The text stays on one line and is not clipped, so a long name can spill outside
        // its equal-width slot.
        Text(
            text = viewModel.tags[index],
            modifier = Modifier
                .padding(horizontal = if (devManager.isPad) 25.dp else 5.dp)
                .padding(bottom = 8.dp),
            fontSize = if (index == viewModel.tagIndex) {
                if (devManager.isPad) 21.sp else 18.sp
            } else {
                if (devManager.isPad) 18.sp else 15.sp
            },
            fontWeight = if (index == viewModel.tagIndex) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Visible
        )
    }
}

@Composable
private fun topBarView(
    viewModel: IRecommendViewModelV2,
    devManager: DeviceManager,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .background(Color.White)
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each tag gets weight(1f), so every button takes the same share of the row and the tag
        // count sets their width.
        viewModel.tags.forEachIndexed { index, _ ->
            topBarButton(viewModel, devManager, index, Modifier.weight(1f))
        }
    }
}

@Composable
private fun recommendListView(
    state: LazyListState,
    viewModel: IRecommendViewModelV2,
    showArticleModel: ShowArticleModel,
    devManager: DeviceManager,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Column(
        modifier = modifier
            .background(Color.Gray.copy(alpha = 0.1f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        topBarView(viewModel, devManager)
        // Uses the state created in ArticlesFeedViewV2, which is what lets that function's layout
        // watcher observe this list's scrolling.
        LazyColumn(
            modifier = Modifier,
            state = state,
            contentPadding = PaddingValues(5.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(viewModel.articleInfos) { data ->
                ArticleCardView(
                    data,
                    data.collectModel,
                    modifier = Modifier.clickable {
                        // Clear the earlier article's state first. isShowArticle is set last, after
                        // the id and collectModel it depends on.
                        showArticleModel.reset()
                        showArticleModel.articleId = data.articleID
                        showArticleModel.collectModel = data.collectModel
                        showArticleModel.isShowArticle = true
                    }
                )
            }
            // The footer is added even when articleInfos is empty. It is then item 0 and visible
            // at once, so the paging check fires with no scrolling needed.
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Reached the end 🎉",
                        color = Color.Gray
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun ArticlesFeedViewV2Preview() {
    // remember keeps one preview view model across recompositions, so its state is not rebuilt on
    // every pass.
    val viewModel = remember { RecommendViewModelV2Preview() }
    ArticlesFeedViewV2(viewModel)
}
