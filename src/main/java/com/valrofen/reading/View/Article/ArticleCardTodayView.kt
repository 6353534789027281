/*
 * Draws a fixed 320 by 240 dp article card in Compose. The cover image fills the card, and a dark
 * gradient rises over its bottom 150 dp. On top of these, a column places a strip with a collect
 * star at the top and the Chinese title, two tags and the publish date at the bottom. Data comes
 * in only through ArticleInfo and CollectViewModel. Tapping the star sends the article id to the
 * view model, and the star's look is read back from model.isCollected.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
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
import java.util.UUID

/*
* 展示 文章标题，插图，难度，阅读时长，发布日期。
*/

@Composable
fun ArticleCardTodayView( info: ArticleInfo, model: CollectViewModel, modifier: Modifier = Modifier ) {

    // The manager is only used to check isPad, which picks the tag font size in accessoryView.
    val manager = DeviceManager.shared
    val width = 320.dp
    val height = 240.dp
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // The caller's modifier is applied first, then shadow, clip, background and size. Shadow comes
    // before clip so the 15 dp rounded clip does not cut the shadow off. BottomCenter alignment
    // pins the 150 dp gradient box to the card's bottom edge.
    Box(
        modifier = modifier
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(15.dp), spotColor = Color.DarkGray.copy(alpha = 1f))
            .clip(RoundedCornerShape(15.dp)) // 圆角
            .background(Color.White) // 背景色
            .size(width, height)
        ,
        contentAlignment = Alignment.BottomCenter // 设置默认的对齐方式
    ) {

        // Box children are drawn in order, so the image is the bottom layer and the gradient and
        // text sit above it.
        coverImageView(info, width, height)
        // The gradient fades from transparent at the top to 80% black at the bottom. An endY of
        // infinity stretches it to the bottom of the box, which keeps the white title and date
        // readable over any cover.
        Box(
            Modifier
                .width(width)
                .height(150.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)),
                        startY = 0.0f,
                        endY = Float.POSITIVE_INFINITY
                    )
                )

        )
        // fillMaxSize with SpaceBetween pushes topView to the card's top edge and the title block
        // to its bottom edge.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start // 设置默认的对齐方式
        ){
            topView(width, model, info)
            articleInfoView(info, manager)
        }


    }
}



@Composable
private fun titleView( info: ArticleInfo, modifier: Modifier = Modifier ) {
    // The caller's modifier runs before the 8 dp horizontal padding, so any size it sets includes
    // that padding.
    Column(
        modifier = Modifier.then(modifier).padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        // softWrap with Int.MAX_VALUE lines puts no limit on line count. A long title takes more
        // height, and because the block is bottom-anchored, it grows upward over the image.
        Text(
            text = info.titleCn,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
            softWrap = true,
            maxLines = Int.MAX_VALUE
        )
    }
}

@Composable
private fun createdAtView(info : ArticleInfo, modifier: Modifier = Modifier){
    // The article's year is compared with the current year, both using the device's default time
    // zone, to choose the date pattern.
    val calendar = java.util.Calendar.getInstance()
    calendar.time = info.createdAt
    val now = java.util.Calendar.getInstance()
    val currentYear = now.get(java.util.Calendar.YEAR)
    val year = calendar.get(java.util.Calendar.YEAR)
    // In the same year the year is dropped ("M-d"); otherwise it is shown ("yyyy-M-d").
    // Single-digit months and days are never zero-padded.
    val dateFormatter = if (year == currentYear) {
        java.text.SimpleDateFormat("M-d", java.util.Locale.getDefault())
    } else {
        java.text.SimpleDateFormat("yyyy-M-d", java.util.Locale.getDefault())
    }
    val publishTime = dateFormatter.format(info.createdAt)
    Text(
        modifier = modifier,
        text = publishTime,
        color = Color.White.copy(alpha = 0.6f),
        fontSize = 16.sp,
    )
}

@Composable
private fun accessoryView( info : ArticleInfo, manager: DeviceManager, modifier: Modifier = Modifier ) {
    // There is 10 dp of horizontal padding and 15 dp above and below, which sets the gap between
    // the title and the card's bottom edge.
    Row(
        modifier = Modifier.then(modifier).padding(horizontal = 10.dp).padding(top = 15.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Tag labels and colors come from the difficulty and word-count mapping helpers. The
            // font size is 14 on pads and 12 otherwise.
            TagView(difficultyToLevel(info.difficulty), difficultyToColor(info.difficulty), if (manager.isPad) 14 else 12)
            TagView(wordCountToReadTime(info.wordCnt), wordCountToColor(info.wordCnt), if (manager.isPad) 14 else 12)
        }
        // The weighted Spacer takes up all leftover width, pushing the date to the right end of
        // the row.
        Spacer(modifier = Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            createdAtView(info)
        }

    }
}

@Composable
private fun articleInfoView( info : ArticleInfo, manager: DeviceManager, modifier: Modifier = Modifier ) {
    // The title is stacked above the tag and date row, and both share 10 dp of horizontal padding.
    Column(
        modifier = Modifier.then(modifier).padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start){
        titleView(info)
        accessoryView(info, manager)
    }
}

@Composable
private fun collectView(model : CollectViewModel, info: ArticleInfo) {
    // The whole column is the tap target, and each tap passes only info.articleID to the view
    // model.
    Column(
        modifier = Modifier.clickable { model.handleCollectStatus(info.articleID) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start){
        // The icon shape and the tint both read model.isCollected, so the filled yellow star and
        // the white outline switch together.
        Icon(
            imageVector = if( model.isCollected ) Icons.Default.Star else Icons.Outlined.StarOutline,
            contentDescription = "文章收藏",
            modifier = Modifier
                .size(24.dp),
            tint = if( model.isCollected ) yellow else Color.White)
    }
}


@Composable
private fun coverImageView( info : ArticleInfo, width: Dp, height: Dp ) {
    // Coil loads coverImageUrl asynchronously. On failure it shows the place_holder_small
    // drawable, and its stack trace is printed. The loading, success and error callbacks only
    // write to standard output.
    AsyncImage(
        model = info.coverImageUrl,
        contentDescription = null,
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(3.dp))
            .aspectRatio(1f),
        error = painterResource(id = R.drawable.place_holder_small),
        onLoading = {
            println("Loading image...")
        },
        onSuccess = {
            println("Success")
        },
        onError = { errorState ->
            println("加载图片失败: ${errorState.result.throwable.message}")
            errorState.result.throwable.printStackTrace()
        },
        contentScale = ContentScale.FillHeight
    )
}

/**
 * The 50 dp top strip darkens behind the star. startY at infinity and endY at 0 reverse the
 * gradient, so it goes from transparent at the bottom to 50% black at the top edge.
 */
@Composable
private fun topView( width: Dp, model : CollectViewModel, info: ArticleInfo ) {
    // 背景 蒙层
    Box(
        modifier = Modifier
            .width(width)
            .height(50.dp)
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f)),
                    startY = Float.POSITIVE_INFINITY,
                    endY = 0.0f
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Arrangement.End puts the star at the right, inside 12 dp horizontal and 10 dp vertical
        // padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            collectView(model, info)
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFCE6C9)
@Composable
fun ArticleCardTodayViewPreview() {

    // The random UUID and current Date give each preview render fresh sample values.
    val randomUUID = UUID.randomUUID()
    val today  = java.util.Date()
    val model = CollectViewModel()
    val preInfo = ArticleInfo(
        randomUUID, 1,
        "Why Some White People Pretend to Be Black on Social Media Accounts",
        "为什么有些白人会在社交媒体上假装是黑人",
        "",
        "",
        732,
        2,
        today,
        model
    )

    // The card gets its own new CollectViewModel, separate from the one passed into ArticleInfo.
    ArticleCardTodayView(preInfo, CollectViewModel())
}
