/*
 * Renders an article summary card in Jetpack Compose. The top part is a title block beside a
 * square cover image, and the bottom part is a row with difficulty and reading-time tags, the
 * creation date and a favorite star. The cover's side length is kept in state, computed from the
 * screen size and device type on first launch and recomputed whenever the application context
 * reports a configuration change, so rotation resizes the image. Nested composable functions read
 * info, model and the device manager directly. The outer body composes articleInfoView and then
 * accessoryView inside a shadowed, rounded white column.
 */
package com.valrofen.reading.View.Article

import android.content.ComponentCallbacks
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.valrofen.reading.Dal.Article.ArticleInfo
import com.valrofen.reading.Dal.Article.CollectViewModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.R
import com.valrofen.reading.Util.difficultyToColor
import com.valrofen.reading.Util.difficultyToLevel
import com.valrofen.reading.Util.wordCountToColor
import com.valrofen.reading.Util.wordCountToReadTime
import com.valrofen.reading.ui.theme.yellow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

@Composable
fun ArticleCardView(info : ArticleInfo, model: CollectViewModel, modifier: Modifier = Modifier) {

    // The isPad and isLandscape flags are read afresh on every call to setImageSize, so a rotation
    // is picked up when the callback below runs.
    val manager = DeviceManager.shared

    // Starts at 0, so the cover is laid out at zero size until the LaunchedEffect below assigns a
    // real value.
    var imageSize by remember { mutableIntStateOf(0) }

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Seeded once from the first configuration, then changed only by the registered callbacks,
    // because remember ignores later configuration values.
    var screenHeight by remember { mutableIntStateOf(configuration.screenHeightDp) }
    var screenWidth by remember { mutableIntStateOf(configuration.screenWidthDp) }

    @Composable
    fun Dp.toDp(): Float = with(LocalDensity.current) { toDp() }

    // 根据设备类型和屏幕方向计算图片尺寸
    fun setImageSize() {

        // Side length in dp, taken as a fraction of one screen dimension. A phone 360 dp wide
        // gives 360 × 0.2 = 72. A pad in landscape 800 dp high gives 800 × 0.1 = 80.
        imageSize = if (manager.isPad) {
            if (manager.isLandscape) {
                (screenHeight * 0.1).roundToInt()
            } else {
                (screenWidth * 0.1).roundToInt()
            }
        } else {
            (screenWidth * 0.2).roundToInt()
        }

    }

    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once after the first composition, using the seeded screen
    // dimensions.
    LaunchedEffect(Unit) {
        setImageSize()
    }

    // 方向改变，重新布局。
    DisposableEffect(Unit) {
        // Writing these state fields triggers recomposition of the card with the new image size.
        val callbacks = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // 更新宽度和高度状态
                screenWidth = newConfig.screenWidthDp
                screenHeight = newConfig.screenHeightDp

                setImageSize()
            }

            // The ComponentCallbacks interface requires this override even though it does nothing
            // here.
            override fun onLowMemory() {
                // 处理内存低事件（可选）
            }
        }

        // The callbacks are registered on the application context, which outlives this card.
        // Without the matching unregister in onDispose, they would keep firing and writing state
        // after the card leaves composition.
        context.applicationContext.registerComponentCallbacks(callbacks)

        onDispose {
            context.applicationContext.unregisterComponentCallbacks(callbacks)
        }
    }

    // The Chinese title wraps without a line limit, while the English title is capped at two lines
    // and ends with an ellipsis. Text size grows on pads.
    @Composable
    fun titleView(modifier: Modifier = Modifier) {
        Column(
            modifier = modifier.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 中文标题
            Text(
                text = info.titleCn,
                color = Color.Black.copy(alpha = 0.8f),
                fontSize = ( if (manager.isPad) 17 else 14 ).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
                softWrap = true,
                maxLines = Int.MAX_VALUE
            )

            // 英文原标题
            val fontFamily = FontFamily(
                Font(R.font.luxurious_roman, weight = FontWeight.Normal)
            )
            Text(
                text = info.titleEn,
                color = Color.Black.copy(alpha = 0.7f),
                fontSize = ( if (manager.isPad) 15 else 13 ).sp,
                fontFamily = fontFamily,
                lineHeight = 22.sp,
                softWrap = true,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

        }

    }

    // 图片显示 View，图片尽量铺满所有正方形空间。
    @Composable
    fun coverImageView(modifier: Modifier = Modifier) {
        // The image is forced square through size and aspectRatio, and Crop fills that square
        // without distortion. The placeholder is passed only as the error painter, so nothing is
        // drawn while loading.
        Column(
            modifier = modifier.padding(end = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The painter is resolved up front because error expects a Painter rather than a
            // resource id.
            val placeholder = painterResource(id = R.drawable.place_holder_small)

            AsyncImage(

                model = info.coverImageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(imageSize.dp)              // 图标尺寸
                    .clip(RoundedCornerShape(3.dp)) // 圆角裁剪
                    .aspectRatio(1f),
                error = placeholder,
                onLoading = {
                    // 加载进度回调（可选）
                    println("Loading image...")
                },
                onSuccess = {
                    // 加载成功回调
                    println("Success")
                },
                onError = { error ->
                    // 加载失败回调
                    println("加载图片失败: ${error.result.throwable.message}")
                    error.result.throwable.printStackTrace()
                },
                contentScale = ContentScale.Crop
            )
        }
    }

    @Composable
    fun createdAtView(modifier: Modifier = Modifier) {
        // Both calendars use the default time zone, so the same-year test follows the device's
        // zone.
        val articleCalendar = Calendar.getInstance().apply {
            time = info.createdAt
        }
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val articleYear = articleCalendar.get(Calendar.YEAR)
        // M-d and yyyy-M-d print month and day without zero padding, and the year appears only
        // when the article is from an earlier or later year.
        val dateString = if (articleYear == currentYear) {
            // 同年：显示月-日
            SimpleDateFormat("M-d", Locale.getDefault()).format(info.createdAt)
        } else {
            // 非同年：显示年-月-日
            SimpleDateFormat("yyyy-M-d", Locale.getDefault()).format(info.createdAt)
        }

        // The date text grows from 15 sp to 17 sp on pads.
        Text(
            modifier = modifier,
            text = dateString,
            color = Color.Gray.copy(alpha = 0.8f),
            fontSize = if (manager.isPad) 17.sp else 15.sp
        )

    }

    // The star shows model.isCollected, so every card sharing the same model shows the same state.
    @Composable
    fun collectView(modifier: Modifier = Modifier) {
        // 收藏图标
        Column(
            modifier = Modifier.clickable{

                // Toggles through the model; the icon below reflects model.isCollected rather
                // than any field of info.
                model.handleCollectStatus(info.articleID)

            },
            horizontalAlignment = Alignment.Start
        ) {
            // A filled yellow star marks a collected article, and a gray outline marks one that is
            // not collected.
            Icon(
                imageVector = if (model.isCollected) Icons.Default.Star else Icons.Outlined.StarOutline,
                contentDescription = "文章收藏",
                modifier = Modifier.size(24.dp),
                tint = if (model.isCollected) yellow else Color.Gray
            )
        }
    }

    @Composable
    fun accessoryView(modifier: Modifier = Modifier) {
        // Tags sit on the left, and the date and star sit on the right. Two vertical padding calls
        // add on top of the horizontal padding.
        Row(
            modifier = modifier
                .padding(horizontal = 18.dp)
                .padding(top = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
           // 标签视图
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top // 设置顶端对齐
            ) {
                  //难度标签
                TagView(
                    tag = difficultyToLevel(info.difficulty),
                    color = difficultyToColor(info.difficulty),
                    textSize = if (manager.isPad) 14 else 12
                )

                //长度标签
                TagView(
                    tag = wordCountToReadTime(info.wordCnt),
                    color = wordCountToColor(info.wordCnt),
                    textSize = if (manager.isPad) 14 else 12
                )
            }

            // The weighted spacer takes all free width, so the tag group and the date/star group
            // end up at opposite edges.
            Spacer(modifier = Modifier.weight(1f))

            // 创建时间 & 收藏  视图
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // 文章创建时间view
                createdAtView()

                // 收藏view
                collectView()

            }

        }

    }

    @Composable
    fun articleInfoView(modifier: Modifier = Modifier) {
        // The title gets weight 1f and takes whatever width the fixed-size cover leaves over, so
        // long titles wrap instead of pushing the image off the card.
        Row(
            modifier = modifier
                .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // 标题内容
            titleView(modifier = Modifier.weight(1f)) // 保证占据剩余空间

            // 图片内容
            coverImageView()
        }

    }

    // 显示 View
    Column {
        // The shadow comes before clip so it is drawn outside the rounded shape, while the white
        // background is clipped to the corners. The spacing of -10 dp pulls the accessory row up
        // into the info row's bottom padding.
        Column (
            modifier = modifier
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(15.dp),
                    spotColor = Color.DarkGray.copy(alpha = 1f)) // 自然感光
                .clip(RoundedCornerShape(15.dp))
                .background(Color.White),
                verticalArrangement = Arrangement.spacedBy(-10.dp),
                horizontalAlignment = Alignment.Start
        ) {
            // The info block is placed above the accessory row, following the order of this
            // column.
            articleInfoView()
            accessoryView()
        }
    }
}

// 用于显示标志的 View
@Composable
fun TagView(tag: String, color: Color, textSize: Int) {
    // Setting the line height equal to the font size keeps the colored pill tight around one line
    // of text.
    Text(
        text = tag,
        color = Color.White,
        fontSize = textSize.sp,
        lineHeight = textSize.sp,
        modifier = Modifier
            .background(color, RoundedCornerShape(5.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

@Preview
@Composable
fun ArticleCardViewPreview() {
    // Sample data gives the preview a title in both languages and the current date. The info
    // carries its own CollectViewModel, separate from the one passed to the card.
    val info = ArticleInfo(
        UUID.randomUUID(),
        1,
        "Why Some White People Pretend to Be Black on Social Media Accounts",
        "为什么有些白人会在社交媒体上假装是黑人",
        "",
        "",
        732,
        2,
        Date(),
        CollectViewModel()
    )

    // A fresh model means the star renders in whatever state a new CollectViewModel starts with.
    val model = CollectViewModel()

    ArticleCardView(info, model)

}
