/*
 * Shows a block of recommended articles: a header, a list of article cards and a button that swaps
 * in a new batch. EasyArticlesView owns two flags, isClicked and isRotated, and passes them down.
 * The bottom button sets both flags on a tap, and the list reads isRotated to flip every card
 * while the button's coroutine waits. The view asks the view model for articles on first
 * composition only if its list is empty, and a tap calls replaceArticleInfos after the flip ends.
 * Tapping a card fills the shared ShowArticleModel, and the header link sets a flag on
 * MainViewModel.shared.
 */
package com.valrofen.reading.View.Article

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Common.SceneType
import com.valrofen.reading.Dal.Article.IRecommendViewModel
import com.valrofen.reading.Dal.Article.RecommendViewModelPreview
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.ui.theme.purple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 简单文章列表视图（显示推荐入门文章）
@Composable
fun EasyArticlesView(
    viewModel: IRecommendViewModel,
    modifier: Modifier = Modifier
) {
    // These come from shared singletons rather than parameters, so every instance of this view
    // reads the same device info and writes the same article model.
    val deviceManager = DeviceManager.shared
    val articleModel = ShowArticleModel.shared

    // 内部状态：按钮点击和旋转
    val isClicked = remember { mutableStateOf(false) }
    // This flag lives in the parent so the list and the button see one value. While it is true,
    // every card renders flipped and further button taps are ignored.
    val isRotated = remember { mutableStateOf(false) }

    val scrollState = rememberLazyListState()
    // The scope is bound to this composition, so the delayed steps in the button's coroutine are
    // cancelled if the view leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // 初始化时请求数据
    LaunchedEffect(Unit) {
        // With the Unit key this effect runs once each time the view enters composition. The
        // emptiness check stops a view model that already holds articles from being asked again.
        if (viewModel.articleInfos.isEmpty()) {
            // These are the same arguments the refresh button passes to replaceArticleInfos, so
            // the first load and each new batch use the same query.
            viewModel.fetchArticleInfos("All", 1, SceneType.FYP.rawValue)
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部栏
        topBarView(
            deviceManager = deviceManager,
            modifier = Modifier.padding(horizontal = 10.dp)
        )

        // 文章列表
        recommendListView(
            model = viewModel,
            showArticleModel = articleModel,
            isRotated = isRotated
        )

        // 底部按钮（刷新）
        bottomButtonView(
            coroutineScope = coroutineScope,
            model = viewModel,
            isClicked = isClicked,
            isRotated = isRotated
        )
    }
}

@Composable
private fun topBarView(deviceManager: DeviceManager, modifier: Modifier = Modifier) {
    // SpaceBetween pushes the title group to the left edge and the "查看更多" link to the right edge,
    // and Bottom alignment lines up the bottoms of the different font sizes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = "入门文章精选",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black
            )
            // The lighter subtitle is added only when the device reports isPad, so phones show the
            // title alone.
            if (deviceManager.isPad) {
                Text(
                    text = "每一篇都是成长的脚印",
                    fontSize = 16.sp,
                    color = purple.copy(alpha = 0.6f)
                )
            }
        }

        Text(
            text = "查看更多",
            fontSize = 17.sp,
            color = Color.Gray,
            style = TextStyle(textDecoration = TextDecoration.Underline),
            modifier = Modifier.clickable {
                // The link does nothing else here. It only sets this flag on the shared
                // MainViewModel.
                MainViewModel.shared.isShowEasyArticlesList = true
            }
        )
    }
}

@Composable
private fun recommendListView(
    model: IRecommendViewModel,
    showArticleModel: ShowArticleModel,
    isRotated: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .padding(horizontal = 10.dp)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // forEach inside a plain Column composes every card at once, with no lazy loading. The
        // list is exactly as long as articleInfos.
        model.articleInfos.forEach { article ->
            val collectModel = article.collectModel

            // Every card gets the same flipped value, so all cards turn together and then turn
            // back together.
            ArticleCardViewWithAnim(
                data = article,
                collectModel = collectModel,
                modifier = Modifier.clickable {
                    // The model is reset before the new id and collect model are set, so state
                    // from the previously opened article does not carry over. isShowArticle is set
                    // last, after those fields are filled.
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

@Composable
private fun bottomButtonView(
    coroutineScope: CoroutineScope,
    model: IRecommendViewModel,
    isClicked: MutableState<Boolean>,
    isRotated: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // While isClicked is true, which lasts the first 150 ms after a tap, the background alpha
    // drops from 0.1 to 0.05. This gives a pressed look in place of the ripple that is removed
    // below.
    val backgroundColor = Color.Gray.copy(
        alpha = if (isClicked.value) 0.05f else 0.1f
    )

    Row(
        modifier = modifier
            .padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(backgroundColor)
            .fillMaxWidth()
            .height(50.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null, // 移除默认点击波纹效果
                onClick = {
                    // A tap while the cards are still turned is ignored, so one batch is asked for.
                    if (isRotated.value) return@clickable
                    isClicked.value = true
                    isRotated.value = true
                    coroutineScope.launch {
                        // Timeline of a tap: at 0 ms both flags are true, at 150 ms the pressed
                        // look ends, and at 700 ms (150 + 550) the flip ends and the new batch is
                        // requested.
                        delay(150)
                        isClicked.value = false
                        delay(550)
                        isRotated.value = false
                        // The new batch is requested only after the rotation flag is cleared, so
                        // the cards finish animating on the old list before it is replaced.
                        model.replaceArticleInfos("All", 1, SceneType.FYP.rawValue)
                    }
                }
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label's alpha follows the same isClicked flag: 0.6 normally and 0.3 during the 150
        // ms pressed phase.
        Text(
            text = "不感兴趣，换一批",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color.Black.copy(alpha = if (isClicked.value) 0.3f else 0.6f)
        )
    }
}

// ========== 预览 ==========
@Preview
@Composable
fun EasyArticlesViewPreview() {
    // The preview passes in RecommendViewModelPreview for the list data, but the view still reads
    // DeviceManager and ShowArticleModel from their shared instances.
    EasyArticlesView(viewModel = RecommendViewModelPreview())
}
