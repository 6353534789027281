/*
 * Shows the user's saved articles as a full-screen page. ArticleCollectView refreshes the list on
 * first composition, watches the list layout to ask the view model for more items when the footer
 * scrolls into view, and hides itself by clearing MainViewModel.shared.isShowArticleCollect on
 * system back or the top-bar button. The list reads viewModel.articleCollect and shows a
 * placeholder when it is empty. Tapping a card loads it into the shared ShowArticleModel so the
 * article opens.
 */
package com.valrofen.reading.View.MyPage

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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.Article.ArticleCollectViewModel
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.View.Article.ArticleCardView

@Composable
fun ArticleCollectView(
    viewModel: ArticleCollectViewModel,
    modifier: Modifier = Modifier
) {
    // Because this is the shared instance, a card tap here changes article state that other
    // screens read too.
    val showArticleModel = ShowArticleModel.shared
    val listState = rememberLazyListState()
    // Keyed on Unit, so it runs once each time this view enters composition, and reopening the
    // page refreshes the list again.
    LaunchedEffect(Unit) {
        viewModel.refreshAndFetchArticleCollect()
    }

    // snapshotFlow emits whenever layoutInfo changes, so this check reruns on every scroll or
    // relayout.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo }.collect { layoutInfo ->
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
            // Fires once the last visible item is the final one, articleCollectListFooter. With 10
            // articles there are 11 items, so it fires when index 10 shows.
            if (lastVisibleItem != null && lastVisibleItem.index >= layoutInfo.totalItemsCount - 1) {
                // 触底处理
                if (viewModel.isReadyToFetch) {
                    viewModel.fetchArticleCollect()
                }
            }
        }
    }

    // Intercepts system back and hides the page the same way goBack does.
    BackHandler {
        MainViewModel.shared.isShowArticleCollect = false
    }

    // Remembered so the same source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable ( interactionSource, indication = null ) {},
    ) {
        topBarView()
        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
        recommendListView(viewModel, listState, showArticleModel = showArticleModel )
    }
}

/**
 * Shared by the top-bar back button; it only clears the visibility flag.
 */
private fun goBack() {
    MainViewModel.shared.isShowArticleCollect = false
}

@Composable
private fun backButtonView(modifier: Modifier = Modifier) {
    IconButton(
        onClick = {
            goBack()
        },
        modifier = modifier,
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "CC"
            )
        }
    )
}


@Composable
private fun topBarView(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        backButtonView()
        // The two equal-weight spacers centre the title between the back button and the row's end.
        // The 40dp end padding roughly offsets the button on the left.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "文章收藏",
            modifier = Modifier.padding(end = 40.dp),
            fontSize = 18.sp,
        )
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun recommendListView(
    viewModel: ArticleCollectViewModel,
    lazyListState: LazyListState,
    showArticleModel: ShowArticleModel,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Column(
        modifier = modifier.background(Color.Gray.copy(alpha = 0.1f))
    ) {
        // With no articles, the LazyColumn is never composed. listState then reports no visible
        // items, so the scroll watcher never fetches more.
        if (viewModel.articleCollect.isEmpty()) EmptyArticleCollectView()
        else LazyColumn(
            state = lazyListState,
            contentPadding = PaddingValues(5.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items carry no key, so they are tracked by position.
            items(viewModel.articleCollect) { combinedArticle ->
                ArticleCardView(
                    info = combinedArticle,
                    model = combinedArticle.collectModel,
                    modifier = Modifier.clickable {
                        // Resetting first keeps state from the previously opened article from
                        // carrying over. isShowArticle is set last, after the id and collect model
                        // are in place.
                        showArticleModel.reset()
                        showArticleModel.articleId = combinedArticle.articleID
                        showArticleModel.collectModel = combinedArticle.collectModel
                        showArticleModel.isShowArticle = true
                    }
                )
            }
            // The footer must stay the final item, because the scroll watcher treats the last
            // index as the bottom of the list.
            item(content = articleCollectListFooter)
        }
    }
}


@Composable
fun EmptyArticleCollectView(
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(Color.Gray.copy(alpha = 0.1f)),
    ) {
        Column(
            modifier = Modifier
                .offset(y = (-150).dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Outlined.Archive,
                contentDescription = "收藏",
                modifier = Modifier.size(40.dp),
                tint = Color.Black.copy(alpha = 0.3f)
            )
            Text(
                text = "没有文章收藏",
                color = Color.Black.copy(alpha = 0.3f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
