/*
 * Builds a book detail screen in Jetpack Compose from a hard-coded BookDetail sample held in
 * mockBook. BookDetailView lays the page out as one LazyColumn: a header with cover, titles and
 * author, a row of two stat cards, an intro card, wrapping tag chips, a table-of-contents heading,
 * then one ChapterRow per chapter. The chapter rows carry no container of their own; ChapterRow
 * reshapes each row from its chapter index and an isLast flag so that the stacked rows read as a
 * single rounded card. Shared colour constants and formatWordCount support the sections.
 */
package com.valrofen.reading.View.Book

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Person3
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.valrofen.reading.R
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.purple

// 模拟数据
private val mockBook = BookDetail(
    titleEn = "Alice's Adventures in Wonderland",
    titleCn = "爱丽丝梦游仙境",
    author = "Lewis Carroll",
    coverUrl = "",
    description = "跟随爱丽丝掉进兔子洞，你将进入一个逻辑颠倒、充满奇思妙想的奇幻世界。在这里，喝一口水就能缩小，吃一块蛋糕就会变大，还会遇见永远在赶时间的白兔先生、咧着嘴笑的柴郡猫和脾气暴躁的红心皇后。\n\n这部经典童话充满了荒诞幽默的对话和生动的场景描写，是接触地道英语比喻和双关语的绝佳窗口。阅读中，你不仅能积累大量日常与奇幻词汇，还能深入体会英式幽默的独特魅力。",
    tags = listOf("经典文学", "童话", "奇幻", "英国文学", "儿童文学"),
    wordCount = 26432,
    difficultyLevel = "中级",
    difficultyStars = 3.5f,
    honors = listOf(
        "🏆 英国经典文学 Top 10",
        "🌟 全球最受欢迎童话 Top 5",
        "📚 必读英语原著 Top 20"
    ),
    chapters = listOf(
        ChapterItem(1, "Down the Rabbit-Hole", "掉进兔子洞"),
        ChapterItem(2, "The Pool of Tears", "眼泪的池塘"),
        ChapterItem(3, "A Caucus-Race and a Long Tale", "会议式赛跑和长故事"),
        ChapterItem(4, "The Rabbit Sends in a Little Bill", "兔子派遣小比尔"),
        ChapterItem(5, "Advice from a Caterpillar", "毛毛虫的建议"),
        ChapterItem(6, "Pig and Pepper", "小猪和胡椒"),
        ChapterItem(7, "A Mad Tea-Party", "疯狂的茶会"),
        ChapterItem(8, "The Queen's Croquet-Ground", "王后的槌球场"),
        ChapterItem(9, "The Mock Turtle's Story", "素甲鱼的故事"),
        ChapterItem(10, "The Lobster Quadrille", "龙虾方阵舞"),
        ChapterItem(11, "Who Stole the Tarts?", "谁偷了馅饼？"),
        ChapterItem(12, "Alice's Evidence", "爱丽丝的证词")
    )
)

// 颜色定义
private val AccentPurple = Color(0xFF7C5CFC)
/**
 * LightPurple and AccentPurple serve as the background and text of the chapter number badge in
 * ChapterRow, while TagBg and TagText give the tag chips their fill and text colour.
 */
private val LightPurple = Color(0xFFEDE8FF)
private val TagBg = Color(0xFFF3F0FF)
private val TagText = Color(0xFF6B5CE7)
private val CardBg = Color(0xFFFFFFFF)
private val PageBg = Color(0xFFF6F5FA)
private val SubTextColor = Color(0xFF888888)
private val DifficultyOrange = Color(0xFFFF9500)
private val HonorGold = Color(0xFFFFF8E7)
private val HonorGoldBorder = Color(0xFFFFD60A)
private val ChapterIndexColor = Color(0xFFB0A4F0)

@Composable
fun BookDetailView(modifier: Modifier = Modifier) {

    // Items are spaced at 0.dp so consecutive ChapterRow items touch edge to edge; any gap would
    // split the chapter list into separate strips instead of one card.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(PageBg),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // The order of these items is the order of the page from top to bottom, and all of them
        // read from the same mockBook value.
        item { HeaderSection(mockBook) }
        item { InfoCardsSection(mockBook) }
        item { IntroCard(mockBook) }
        item { tagsView(mockBook) }
        item { tableOfContent(mockBook) }

        // isLast is true only for the final chapter, e.g. index 11 of the 12 sample chapters,
        // which tells ChapterRow to round the bottom corners, add the shadow and drop the divider.
        itemsIndexed(mockBook.chapters) { index, chapter ->
            ChapterRow(chapter, isLast = (index == mockBook.chapters.lastIndex))
        }

        // Trailing space so the last chapter row and its shadow do not sit flush against the
        // bottom edge of the list.
        item { Spacer(modifier = Modifier.height(24.dp)) }
    }
}

// ─────────────────────────────────────────────
// 1. 头部：书籍封面 + 标题 + 作者
// ─────────────────────────────────────────────

@Composable
private fun HeaderSection(book: BookDetail, modifier: Modifier = Modifier) {
    // The vertical gradient ends in PageBg, so the tinted header fades into the page colour of the
    // LazyColumn beneath it without a visible edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        orange.copy(alpha = 0.5f),
                        orange.copy(alpha = 0.3f),
                        PageBg
                    )
                )
            )
            .padding(top = 60.dp, bottom = 20.dp)
    ) {
        // Every child is centred horizontally, so the cover, both titles and the author row share
        // one centre line.
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 封面
            coverPic(book)

            Spacer(modifier = Modifier.height(20.dp))

            // 书名
            Text(
                text = book.titleEn,
                color = Color.Black.copy(alpha = 0.85f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = book.titleCn,
                color = Color.Black.copy(alpha = 0.6f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))

            // 作者
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    Icons.Default.Person3,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = SubTextColor
                )
                Text(
                    text = book.author,
                    color = SubTextColor,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Loads the cover through Coil's AsyncImage at a fixed 140 by 195 dp with rounded corners and a
 * shadow.
 */
@Composable
private fun coverPic(book: BookDetail, modifier: Modifier = Modifier) {
    val coverUrl = book.coverUrl
    // painterResource is resolved during composition, before the image request, so the placeholder
    // painter is ready whenever AsyncImage needs it.
    val painter = painterResource(R.drawable.place_holder_small)
    // shadow comes before clip so the shadow is drawn outside the rounded bounds instead of being
    // clipped off, and ContentScale.Crop fills the whole box, trimming any part of the image that
    // overflows it. When loading fails, the error painter replaces the image and onError prints
    // the throwable's message and stack trace.
    AsyncImage(
        model = coverUrl,
        contentDescription = null,
        modifier = modifier
            .size(width = 140.dp, height = 195.dp)
            .shadow(elevation = 12.dp, shape = RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp)),
        error = painter,  // 提供失败图
        onLoading = { println("Loading image...") },  // 开始加载时
        onSuccess = { println("Success") },
        onError = { state ->
            println("加载图片失败: ${state.result.throwable.message}")
            state.result.throwable.printStackTrace()
        },
        contentScale = ContentScale.Crop
    )
}

// ─────────────────────────────────────────────
// 2. 信息卡片行：总词数 + 难度分级
// ─────────────────────────────────────────────
@Composable
private fun InfoCardsSection(book: BookDetail, modifier: Modifier = Modifier) {
    // Both cards get weight(1f), so after the 16.dp side padding and 12.dp gap each takes exactly
    // half of the remaining width; weight is only available inside a RowScope, so it is built here
    // and passed in as the card's modifier.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 总词数
        wordCntCard(book, Modifier.weight(1f))
        // 难度
        difficultyCard(book, Modifier.weight(1f))
    }
}

/**
 * Shows the book's word count, formatted by formatWordCount, beneath an icon and label header.
 */
@Composable
private fun wordCntCard(book: BookDetail, modifier: Modifier = Modifier) {
    // shadow is applied before clip so it falls outside the rounded corners, and the final
    // padding(16.dp) comes after background so it pads the content inside the white card.
    Column(
        modifier = modifier
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(CardBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                Icons.Outlined.BarChart,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = purple
            )
            Text(
                text = "总词数",
                color = SubTextColor,
                fontSize = 12.sp
            )
        }
        Text(
            text = formatWordCount(book.wordCount),
            color = Color.Black.copy(alpha = 0.85f),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Mirrors wordCntCard in layout but shows the difficultyLevel string as given, with no formatting.
 * With Alignment.Top in the parent row, the two cards may end up with different heights.
 */
@Composable
private fun difficultyCard(book: BookDetail, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(CardBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                Icons.Outlined.Speed,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = orange
            )
            Text(
                text = "难度分级",
                color = SubTextColor,
                fontSize = 12.sp
            )
        }
        Text(
            text = book.difficultyLevel,
            color = Color.Black.copy(alpha = 0.85f),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ─────────────────────────────────────────────
// 3. 简介卡片
// ─────────────────────────────────────────────

@Composable
private fun IntroCard(book: BookDetail, modifier: Modifier = Modifier) {
    // The first padding sits outside the shadow and acts as the card's margin from the screen
    // edges, while the last padding sits inside the background and spaces the text from the card
    // edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(CardBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 小标题
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = orange.copy(alpha = 0.8f)
            )
            Text(
                text = "简介",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // 内容
        Text(
            text = book.description,
            color = Color.Black.copy(alpha = 0.75f),
            fontSize = 14.sp,
            lineHeight = 22.sp
        )
    }
}

// ─────────────────────────────────────────────
// 4. 标签行
// ─────────────────────────────────────────────

@Composable
private fun tagsView(book: BookDetail, modifier: Modifier = Modifier) {
    // FlowRow moves a chip to the next line when it no longer fits, and spacedBy(8.dp) applies
    // both between chips on a line and between lines.
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each tag is drawn with a "# " prefix, so "童话" shows as "# 童话"; the rounded background
        // goes before padding, so the chip colour covers the padded area.
        book.tags.forEach { tag ->
            Text(
                text = "# $tag",
                modifier = Modifier
                    .background(TagBg, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = TagText,
                fontSize = 13.sp
            )
        }
    }
}

// ─────────────────────────────────────────────
// 5. 荣誉标签行
// ─────────────────────────────────────────────

@Composable
private fun honorsView(book: BookDetail, modifier: Modifier = Modifier) {
    // Uses the same wrapping layout as tagsView but shows each honor string exactly as stored, on
    // a horizontal gradient with medium-weight text.
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        book.honors.forEach { honor ->
            Text(
                text = honor,
                modifier = Modifier
                    .background(
                        Brush.horizontalGradient(listOf(Color(0xFFFFF8E7), Color(0xFFFFF2CC))),
                        RoundedCornerShape(20.dp)
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color(0xFFAA8833),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

// ─────────────────────────────────────────────
// 6. 目录标题 + 章节列表
// ─────────────────────────────────────────────

@Composable
private fun tableOfContent(book: BookDetail, modifier: Modifier = Modifier) {
    // The chapter count comes from chapters.size, so the 12 sample chapters produce "(12章)".
    Row(
        modifier = modifier
            .padding(start = 20.dp, top = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            Icons.AutoMirrored.Filled.MenuBook,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = orange.copy(alpha = 0.8f)
        )
        Text(
            text = "目录",
            color = Color.Black,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "(${book.chapters.size}章)",
            color = SubTextColor,
            fontSize = 13.sp
        )
    }
}

/**
 * Draws one chapter entry with a number badge, English and Chinese titles cut to one line each,
 * and a chevron, and shapes the row by its position in the list.
 */
@Composable
private fun ChapterRow(item: ChapterItem, isLast: Boolean) {
    // The outer padding insets the row 16.dp from each side to line up with the cards above, and
    // clip comes before background and clickable so both the fill and the touch ripple follow the
    // rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .shadow(
                elevation = (if (isLast) 2 else 0).dp,
                shape = RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
            )
            .clip(
                if (item.index == 1) RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
                else if (isLast) RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
                else RoundedCornerShape(0.dp)
            )
            .background(CardBg)
            .clickable { }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 编号圆角方框
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(LightPurple, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "${item.index}",
                    color = AccentPurple,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The 32.dp badge plus this 14.dp spacer give the 46.dp start padding of the divider
            // below, so the line starts under the title text and not under the badge.
            Spacer(modifier = Modifier.width(14.dp))

            // 文字部分
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.titleEn,
                    color = Color.Black.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = item.titleCn,
                    color = SubTextColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // 箭头
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.LightGray
            )
        }

        // 分割线（除了最后一个）
        if (!isLast) {
            // The divider sits inside the row's column below the text, and it is left out for the
            // last row so no line shows just above the card's rounded bottom edge.
            HorizontalDivider(
                modifier = Modifier.padding(start = 46.dp, top = 14.dp),
                thickness = 0.5.dp,
                color = Color.Gray.copy(alpha = 0.1f)
            )
        }
    }
}

// ─────────────────────────────────────────────
// 辅助函数
// ─────────────────────────────────────────────

private fun formatWordCount(count: Int): String {
    // Counts of 10000 or more are shown in units of ten thousand with one decimal and a "w"
    // suffix: 26432 / 10000f = 2.6432, which prints as "2.6w", and 10000 itself prints "1.0w".
    // Smaller counts keep their digits with grouping separators, so 9876 prints "9,876". Both
    // formats use the default locale.
    return when {
        count >= 10000 -> "%.1fw".format(count / 10000f)
        else -> "%,d".format(count)
    }
}

// ─────────────────────────────────────────────
// 预览
// ─────────────────────────────────────────────

@Preview(showBackground = false)
@Composable
fun BookDetailViewPreview() {
    // Renders the full screen with the default Modifier, so the preview shows the mockBook content
    // exactly as it appears in the app.
    BookDetailView()
}
