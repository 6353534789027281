/*
 * Shows the user's collected sentence analyses as a paged list that covers the screen beneath it.
 * On entry it refreshes the collection through the shared collect view model. It then watches the
 * scroll layout and asks that model for the next page whenever the trailing footer is the last
 * visible item and the model reports it is ready. Tablets in landscape get a two-column staggered
 * grid with its own grid state, and other devices get a single column, so the load-more effect and
 * the list builder must make the same branch choice. Each card builds its own analysis view model
 * from its collected record and hands it to the shared view state when tapped.
 */
package com.valrofen.reading.View.SentenceAnalysis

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridLayoutInfo
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisCollect
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisCollectViewModel
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Util.formatDateByDay
import com.valrofen.reading.ui.theme.yellow

@Composable
fun SentenceAnalysisCollectView(modifier:Modifier = Modifier){
    // Device flags choose the layout branch, and the shared model holds the collected list and the
    // paging flags that the effects below read.
    val device = DeviceManager.shared
    val model = SentenceAnalysisCollectViewModel.shared
    // Both scroll states are remembered before the branch, so each keeps its scroll position even
    // while its layout is not shown, and each load-more effect can key on its own state.
    val state = rememberLazyListState()
    val padGridState = rememberLazyStaggeredGridState()
    // refresh the collected sentence list
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this refresh runs once when the view enters composition and not on
        // each recomposition.
        model.refreshAndFetchSentenceAnalysisCollect()
    }
    // load more once the last item becomes visible
    if(device.isPad && device.isLandscape){
        LaunchedEffect(padGridState) {
            snapshotFlow { padGridState.layoutInfo }
                .collect { layoutInfo: LazyStaggeredGridLayoutInfo ->
                    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                    // The trailing footer item is counted in totalItemsCount, so this fires once
                    // that item scrolls into view. With an empty list it is index 0 and visible at
                    // once, which can start the first page. isReadyToFetch must hold off repeat
                    // calls, because snapshotFlow emits on nearly every layout change while
                    // scrolling.
                    if (lastVisibleItem != null && lastVisibleItem.index >= layoutInfo.totalItemsCount - 1
                        && model.isReadyToFetch
                    ) {
                        model.fetchSentenceAnalysisCollect()
                    }
                }
        }
    } else{
        // This applies the same end-of-list test to the single-column list, with the footer added
        // at the end of that list as the marker. For example, with 20 records totalItemsCount is
        // 21, so a fetch fires once index 20, the footer, is the last visible item.
        LaunchedEffect(state) {
            snapshotFlow { state.layoutInfo }
                .collect { layoutInfo ->
                    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                    if (lastVisibleItem != null && lastVisibleItem.index >= layoutInfo.totalItemsCount - 1
                        && model.isReadyToFetch
                    ) {
                        model.fetchSentenceAnalysisCollect()
                    }
                }
        }
    }
    // While this view is composed, system back closes it through goBack instead of being handled
    // further out.
    BackHandler {
        goBack()
    }
    // 创建一个 MutableInteractionSource
    val interactionSource = remember { MutableInteractionSource() }
    // The full-size opaque white background, together with the empty clickable, makes this view
    // fully cover whatever is drawn beneath it.
    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable(
                interactionSource = interactionSource,
                indication = null  // 不显示点击效果
            ) { /* 拦截点击，避免穿透到下层视图 */ }
    ){
        topBarView()
        HorizontalDivider(
            color = Color.Gray.copy(alpha = 0.3f),
            thickness = 1.dp
        )
        sentenceAnalysisCollectListView(device, padGridState, model, state)
    }
}

/**
 * Closes the view only by clearing the shared view-state flag. The system back handler and the
 * top-bar button both use this same path.
 */
private fun goBack(){
    ViewStateModel.shared.isShowSentenceAnalysisCollectView = false
}


@Composable
private fun backButtonView(
    modifier:Modifier = Modifier
){
    IconButton(onClick = {
        goBack()
    }, modifier = modifier, content = sentenceAnalysisCollectBackIcon)
}

@Composable
private fun topBarView(
    modifier: Modifier = Modifier
){
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        backButtonView()
        // Two equal-weight spacers centre the title in the row. The title's 40dp end padding
        // offsets the back button on the left, so the title sits near the true middle of the
        // screen.
        Spacer(modifier = Modifier.weight(1f))
        Text("长难句收藏", modifier = Modifier.padding(end = 40.dp) ,fontSize = 16.sp)
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun analysisItemView(item: SentenceAnalysisCollect, modifier:Modifier = Modifier){
    // Keyed on the record, so each card keeps one analysis model across recompositions and gets a
    // new one when the record changes. It is placed before the early return, so the remember call
    // happens on every composition.
    val itemModel = remember(item) {
        SentenceAnalysisViewModel()
    }
    // A record without an analysis draws nothing, but it still takes a slot in the list and counts
    // toward totalItemsCount.
    if(item.sentenceAnalysis == null) return
    // The record's fields are copied in after the first composition, so the first frame draws
    // SentenceSplitView before these values are set. isCollected starts true because every record
    // in this list comes from the collection.
    LaunchedEffect(item) {
        itemModel.updateSentenceAnalysis(newSentenceAnalysis = item.sentenceAnalysis)
        itemModel.isCollected = true
        itemModel.articleID = item.articleID
        itemModel.paragraphIndex = item.paragraphIndex
        itemModel.startOffset = item.startOffset
        itemModel.endOffset = item.endOffset
        itemModel.isFullSize = true
    }
    Column(
        modifier = modifier
            .clickable {
                // The detail view receives this same model instance, so changes made there, such
                // as the collect status, are seen by this card.
                ViewStateModel.shared.sentenceAnalysisViewModel = itemModel
                ViewStateModel.shared.isShowSentenceAnalysisView = true
            }
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(15.dp),
                spotColor = Color.DarkGray.copy(alpha = 1f)
            )
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        SentenceSplitView(itemModel)
        Row(
            modifier = Modifier.padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Outlined.AccessTime,
                contentDescription = "时间",
                modifier = Modifier.size(18.dp),
                tint = Color.Gray.copy(alpha = 0.8f)
            )
            // The collection time is shown at day precision through formatDateByDay.
            Text(
                text = formatDateByDay(item.createdAt),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = ">> 查看原文",
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 14.sp,
                modifier = Modifier.clickable {
                    // reset runs first so fields left from a previously shown article are cleared.
                    // The id and paragraph index are then set, and isShowArticle is set last, once
                    // those fields are in place.
                    ShowArticleModel.shared.reset()
                    ShowArticleModel.shared.articleId = itemModel.articleID
                    ShowArticleModel.shared.activeIndex = itemModel.paragraphIndex
                    ShowArticleModel.shared.isShowArticle = true
                }
            )
            // The star shows the item model's isCollected flag, and a tap passes the toggle to
            // handleCollectStatus on that model.
            Icon(
                imageVector =  if (itemModel.isCollected) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                contentDescription = "收藏",
                modifier = modifier
                    .size(30.dp)
                    .clickable {
                        itemModel.handleCollectStatus()
                    },
                tint = yellow
            )
        }
    }
}

@Composable
private fun sentenceAnalysisCollectListView(
    device: DeviceManager,
    padGridState:LazyStaggeredGridState,
    model: SentenceAnalysisCollectViewModel,
    state: LazyListState,
    modifier:Modifier = Modifier.fillMaxSize()
){
    Column(
        modifier = modifier
            .background(Color.Gray.copy(alpha = 0.1f))
    ) {
        // This is the same device test as the load-more branch in SentenceAnalysisCollectView. It
        // decides which scroll state is actually attached to a visible list.
        if(device.isPad && device.isLandscape){
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                state = padGridState,
                contentPadding = PaddingValues(12.dp),
                verticalItemSpacing = 10.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One unkeyed grid item is added per record, in list order, so appended pages
                // extend the grid at the end.
                for (collect in model.sentenceAnalysisCollect) {
                    item {
                        analysisItemView(collect)
                    }
                }
                // This footer makes totalItemsCount one more than the collected list. The
                // load-more check relies on it as the end-of-list marker.
                item(content = sentenceAnalysisCollectGridFooter)
            }
        } else{
            LazyColumn(
                modifier = Modifier,
                state = state,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items are unkeyed and identified by position. Each card's remember still re-keys
                // on its record, so a shifted record gets a fresh model.
                items(model.sentenceAnalysisCollect) { item ->
                    analysisItemView(item)
                }
                item(content = sentenceAnalysisCollectListFooter)
            }
        }
    }
}

@Preview
@Composable
fun SentenceAnalysisCollectViewPreview(){
    // The shared device manager is flagged as in preview before the view is composed, so the
    // view's device checks can see that flag.
    DeviceManager.shared.isPreview = true
    SentenceAnalysisCollectView()
}
