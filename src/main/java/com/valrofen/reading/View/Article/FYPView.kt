/*
 * Builds the recommended-articles page: a header row, a column of article cards from the view
 * model, and a button that swaps in a new batch. On first composition articles are fetched only if
 * the model holds none. The list and the button share isRotated: a tap on the button sets it, so
 * every card turns and shrinks together. After 700 ms a coroutine clears it and asks the model to
 * replace the batch. Tapping a card fills the shared ShowArticleModel singleton, whose state
 * drives the article detail popup.
 */
package com.valrofen.reading.View.Article

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Common.SceneType
import com.valrofen.reading.Dal.Article.ArticleInfo
import com.valrofen.reading.Dal.Article.CollectViewModel
import com.valrofen.reading.Dal.Article.IRecommendViewModel
import com.valrofen.reading.Dal.Article.RecommendViewModelPreview
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Manager.DeviceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 默认推荐文章页：展示文章列表、切换推荐、文章详情跳转
@Composable
fun FYPView(viewModel: IRecommendViewModel, modifier: Modifier = Modifier) {
    // 文章详情弹窗状态
    val showArticleModel = ShowArticleModel.shared
    // 按钮点击状态
    val isClicked = remember { mutableStateOf(false) }
    // 卡片旋转动画状态
    val isRotated = remember { mutableStateOf(false) }
    val lazyListState = rememberLazyListState()
    // This scope is bound to FYPView's composition, so if the view leaves the screen mid-delay the
    // launched job is cancelled and replaceArticleInfos is not called.
    val coroutineScope = rememberCoroutineScope()
    // 首次加载推荐文章
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs each time FYPView enters composition. The emptiness check
        // stops a return to this page from refetching when the model still holds a batch.
        if (viewModel.articleInfos.isEmpty()) {
            // These are the same arguments the swap button passes to replaceArticleInfos, so both
            // requests ask for the same feed.
            viewModel.fetchArticleInfos("All", 0, SceneType.FYP.rawValue)
        }
    }
    Column(modifier = modifier) {
        // 顶部栏（更多文章、查看更多）
        topBarView(modifier = Modifier.padding(horizontal = 10.dp))
        // 文章列表
        recommendListView(viewModel, showArticleModel, isRotated)
        // 底部按钮（换一批）
        bottomButtonView(coroutineScope, viewModel, isClicked, isRotated)
    }
}

// 顶部栏：更多文章、查看更多按钮
@Composable
private fun topBarView(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            text = "更多文章",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = Color.Black
        )
        Text(
            text = "查看更多",
            fontSize = 17.sp,
            color = Color.Gray,
            style = TextStyle(textDecoration = TextDecoration.Underline),
            modifier = Modifier.clickable { MainViewModel.shared.selectedTab = 1 }
        )
    }
}

// 推荐文章列表，点击跳转详情弹窗
@Composable
private fun recommendListView(model: IRecommendViewModel, showArticleModel: ShowArticleModel, isRotated: MutableState<Boolean>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = 10.dp).padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This is a plain Column loop rather than a lazy list, so every article in the batch is
        // composed at once.
        for (article in model.articleInfos) {
            ArticleCardViewWithAnim(
                data = article,
                collectModel = article.collectModel,
                modifier = Modifier.clickable { // 文章卡片
                    // Reset comes first so no state from an earlier article remains. isShowArticle
                    // is set last, after the id and collect model are in place.
                    showArticleModel.reset()
                    showArticleModel.articleId = article.articleID
                    showArticleModel.collectModel = article.collectModel
                    showArticleModel.isShowArticle = true
                },
                flipped = isRotated.value
            )
        }
    }
}

// 底部按钮：换一批推荐，点击有动画反馈
@Composable
private fun bottomButtonView(scope: CoroutineScope, model: IRecommendViewModel, isClicked: MutableState<Boolean>, isRotated: MutableState<Boolean>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(if (isClicked.value) Color.Gray.copy(alpha = 0.05f) else Color.Gray.copy(alpha = 0.1f))
            .fillMaxWidth()
            .height(50.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // A tap while the cards are still turned is ignored, so one batch is asked for.
                if (isRotated.value) return@clickable
                // With the ripple turned off by indication = null, this flag is the only press
                // feedback: it lightens the background and the text.
                isClicked.value = true
                isRotated.value = true
                scope.launch {
                    // Timeline from the tap: at 150 ms the press styling ends; at 700 ms the cards
                    // spring back and the new batch is requested.
                    delay(150)
                    isClicked.value = false
                    delay(550)
                    // Clearing the flag also lifts the guard above, so the button accepts taps
                    // again from 700 ms on. That happens even if replaceArticleInfos has not yet
                    // delivered the new batch.
                    isRotated.value = false
                    model.replaceArticleInfos("All", 0, SceneType.FYP.rawValue)
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "不感兴趣，换一批",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = if (isClicked.value) Color.Black.copy(alpha = 0.3f) else Color.Black.copy(alpha = 0.6f)
        )
    }
}

// 文章卡片旋转与缩放动画
@Composable
fun ArticleCardViewWithAnim(data: ArticleInfo, collectModel: CollectViewModel, modifier: Modifier = Modifier, flipped: Boolean) {
    // A damping ratio of 0.5 lets the turn overshoot 80° and swing back. The low stiffness makes
    // the motion slow, so a card may still be moving when flipped returns to false.
    val rotation by animateFloatAsState(
        targetValue = if (flipped) 80f else 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 50f),
        label = "rotationY"
    )
    // Spring's default damping has no bounce, so the card shrinks smoothly to 90% while the
    // rotation wobbles.
    val scale by animateFloatAsState(
        targetValue = if (flipped) 0.9f else 1f,
        animationSpec = spring(stiffness = 50f)
    )
    ArticleCardView(
        data,
        collectModel,
        modifier = modifier.graphicsLayer {
            rotationY = rotation
            // Scaling by density keeps the perspective of the 80° turn alike across screens. For
            // example, at density 3 the distance is 24.
            cameraDistance = 8 * density
            // Equal X and Y scale keeps the card's proportions while it shrinks.
            scaleX = scale
            scaleY = scale
        }
    )
}

@Preview
@Composable
fun FYPViewPreview() {
    DeviceManager.shared.isPreview = true
    // A preview view model stands in for a live one. If its articleInfos is non-empty, the
    // LaunchedEffect skips fetchArticleInfos.
    FYPView(RecommendViewModelPreview())
}
