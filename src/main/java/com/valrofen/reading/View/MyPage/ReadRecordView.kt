/*
 * Shows the reading-history screen as a paged list of article cards, or an empty placeholder when
 * there are no records. ReadRecordView asks the view model to refresh when it first appears, then
 * watches the list's layout and requests the next page once the last item is visible. Tapping a
 * card fills the shared ShowArticleModel to open that article. Both the system back gesture and
 * the top-bar button hide the screen by clearing a flag on the shared MainViewModel.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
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

import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ReadRecordViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.View.Article.ArticleCardView

@Composable
fun ReadRecordView(viewModel: ReadRecordViewModel, modifier: Modifier = Modifier) {
    val showArticleModel = ShowArticleModel.shared // use showArticleModel to show ArticleView.
    val state = rememberLazyListState()

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // first appear, refresh the read record and fetch data.
        viewModel.refreshAndFetchReadRecord()
    }

    LaunchedEffect(state) {
        // snapshotFlow emits again whenever layoutInfo changes, including on each scroll frame and
        // each time new records enlarge the list.
        snapshotFlow { state.layoutInfo }.collect { layoutInfo ->
            val lastVisibleItem =
                layoutInfo.visibleItemsInfo.lastOrNull() ?: return@collect

            // totalItemsCount includes the trailing spacer item. With 20 records the count is 21,
            // so this is true only when index 20, the spacer, is visible.
            val isNearTheEnd = lastVisibleItem.index >= layoutInfo.totalItemsCount - 1

            // isReadyToFetch is checked because layout emits many times while the end stays on
            // screen. Without it, fetchReadRecord would be called on every such emission.
            if (isNearTheEnd && viewModel.isReadyToFetch) {
                // fetch the next page once the last item is visible
                viewModel.fetchReadRecord()
            }
        }
    }

    BackHandler {
        goBack()
    }

    // Paired with indication = null below, so the catch-all click shows no ripple.
    val source = remember { MutableInteractionSource() }

    Column(
        modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable(interactionSource = source, indication = null, onClick = {}) // to prevent onclick event penetrating
    ) {
        topBarView()
        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
        recommendListView(viewModel, state, showArticleModel)
    }
}

@Composable
private fun topBarView(modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        backButtonView()

        Spacer(modifier = Modifier.weight(1.0f))

        // The end padding pushes the title left between the two equal-weight spacers, partly
        // balancing the back button's width on the left.
        Text(
            "阅读历史",
            fontSize = 18.sp,
            modifier = Modifier.padding(end = 40.dp)
        )

        Spacer(modifier = Modifier.weight(1.0f))
    }
}

@Composable
private fun recommendListView(
    viewModel: ReadRecordViewModel,
    state: LazyListState,
    showArticleModel: ShowArticleModel,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Column(modifier = modifier.background(Color.Gray.copy(alpha = 0.1f))) {
        // In the empty branch the scroll watcher never fires, so only the initial refresh can load
        // records.
        if (viewModel.readRecord.isEmpty()){
            EmptyReadRecordView()
        } else {
            LazyColumn(
                modifier = Modifier,
                state = state,
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The model is reset first so that no leftover state from a previous article
                // remains. isShowArticle is set last, after articleId and collectModel are filled
                // in.
                items(viewModel.readRecord) { info ->
                    ArticleCardView(info, info.collectModel, Modifier.clickable(onClick = {
                        showArticleModel.reset()
                        showArticleModel.articleId = info.articleID
                        showArticleModel.collectModel = info.collectModel
                        showArticleModel.isShowArticle = true
                    }))
                }
                // This spacer counts as a list item, which is what the near-end check above relies
                // on.
                item {
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }
        }
    }
}

/**
 * Shared by the BackHandler and the top-bar button. It hides this screen by clearing the flag
 * rather than using a navigation stack.
 */
private fun goBack() {
    MainViewModel.shared.isShowReadRecord = false
}

@Composable
private fun backButtonView(modifier: Modifier = Modifier) {
    IconButton(
        onClick = { goBack() },
        modifier = modifier
    ) {
        Icon(Icons.AutoMirrored.Outlined.ExitToApp, contentDescription = "返回")
    }
}

@Composable
fun EmptyReadRecordView(modifier: Modifier = Modifier) {
    Column(modifier = modifier.background(Color.Gray.copy(alpha = 0.1f))) {
        // fillMaxSize with centered arrangement places the icon and text mid-screen, and the
        // negative offset then lifts them 150dp above the center.
        Column(
            modifier = Modifier
                .offset(y = (-150).dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Outlined.Archive,
                contentDescription = "阅读历史",
                modifier = Modifier.size(40.dp),
                tint = Color.Black.copy(alpha = 0.3f)
            )
            Text("没有阅读记录", color = Color.Black.copy(alpha = 0.3f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
