/*
 * Shows a dimmed full-screen overlay after an article is read: a white card reports the minutes
 * spent and the count of unfamiliar words, and a one-shot celebration animation plays over it. The
 * backdrop has a no-op click handler, so taps never reach the content behind it. On first
 * composition the shared reading timer is stopped and the shared word-quiz model fetches quizzes
 * for the article. The card reads isReady and quizList from that same model, so its text and
 * buttons refresh once the fetch finishes. Closing the overlay, by the system back key or the
 * confirm button, always goes through goBack.
 */
package com.valrofen.reading.View.Article

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.valrofen.reading.R
import com.valrofen.reading.Dal.ReadingTimeTracker
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Dal.Word.WordQuizInArticleViewModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Util.clickScaleAnimation
import com.valrofen.reading.ui.theme.orange

@Composable
fun ArticleFinishReadingView(modifier: Modifier = Modifier, articleID: Int, minutes: Int) {
    // The shared instance is used, so the card, the buttons and goBack all see the same quiz state
    // that other screens see.
    val model = WordQuizInArticleViewModel.shared
    // isPlaying is never set to false here, so with iterations = 1 and restartOnPlay = false the
    // animation plays once and then holds its last frame.
    val isPlaying = remember { mutableStateOf(true) }
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("celebration.lottie"))
    val progress by animateLottieCompositionAsState(composition, isPlaying.value, restartOnPlay = false, iterations = 1)

    // Keyed on Unit, this runs once each time the overlay enters composition, not on every
    // recomposition, so the timer stop and the fetch are not repeated. A new articleID arriving
    // while the overlay stays composed would not trigger a refetch.
    LaunchedEffect(Unit) {
        ReadingTimeTracker.shared.stopTracking()
        model.fetchUserQuizInArticle(articleID)
    }

    // 系统返回键关闭完成页
    BackHandler { goBack() }

    // 点击事件
    val interactionSource = remember { MutableInteractionSource() }

    // UI
    Box(modifier = modifier.fillMaxSize().background( Color.Gray.copy(alpha=0.5f))
        .clickable(interactionSource = interactionSource, indication = null, onClick = {}), contentAlignment = Alignment.Center) {

        // 卡片
        finishReadingCard(model= model, minutes = minutes   )

        // Lottie 动画
        LottieAnimation(
            composition = composition,
            progress = { progress },
            modifier = Modifier.height(600.dp),
            contentScale = ContentScale.FillHeight
        )
    }
}

@Composable
private fun finishReadingCard(model:WordQuizInArticleViewModel, minutes: Int, modifier: Modifier = Modifier) {
    // Inside the 480 dp height, the image takes 135 dp, the detail box 155 dp and the button row
    // 70 dp, each counting its 35 dp top padding, which leaves about 120 dp for the title.
    Column(modifier = modifier
    .background(Color.White, RoundedCornerShape(25.dp))
    .size(300.dp, 480.dp),horizontalAlignment = Alignment.CenterHorizontally
) {
        Image(
            painter = painterResource( R.drawable.little_fox),
            contentDescription = "小狐狸",
            modifier = Modifier.padding(top = 35.dp).height(100.dp),
            contentScale = ContentScale.FillHeight
        )
        val sourceSerif = FontFamily( Font( R.font.source_serif4_bold, FontWeight.Bold ) )
        Text(
            text = "太棒啦！本篇的阅读完成啦",
            modifier = Modifier.padding(top = 35.dp),
            color = Color.Black,
            fontSize = 18.sp,
            fontFamily = sourceSerif,
            textAlign = TextAlign.Center
        )
        readingDetailView(model = model, minutes = minutes, modifier = Modifier.padding(top = 35.dp))
        ButtonBarView(model = model, modifier = Modifier.padding(top = 35.dp))
    }
}

@Composable
private fun readingDetailView(model:WordQuizInArticleViewModel, minutes: Int, modifier: Modifier = Modifier) {
    // The shadow clips to the rounded shape, the background and border are drawn next, and the
    // padding comes after size, so it insets the text inside the fixed 240 by 120 dp box.
    Column(modifier = modifier
        .shadow(5.dp, RoundedCornerShape(10.dp), true, spotColor = Color.DarkGray)
        .background(Color.White, RoundedCornerShape(10.dp))
        .border(1.dp, Color.Gray.copy(alpha= 0.3f), RoundedCornerShape(10.dp))
        .size(240.dp, 120.dp).padding( horizontal = 15.dp, vertical = 15.dp )) {
        val attributedString = buildAnnotatedString {
            append("阅读用时")
            withStyle(SpanStyle(color = orange, fontWeight = FontWeight.Bold)) {
                // The spaces set the orange number apart from the surrounding text, so minutes = 4
                // renders as "阅读用时 4 分钟".
                append( " $minutes " )
            }
            append("分钟，遇见了")
            withStyle(SpanStyle(color = orange, fontWeight = FontWeight.Bold)) {
                // Until the fetch marks the model ready, the count shows 0 rather than the size of
                // whatever list the model holds. With three quizzes loaded it shows " 3 ".
                append( " ${ if (model.isReady) model.quizList.size else 0 } " )
            }
            append("个不熟悉的单词，")

            // This is the same condition that shows the review button in ButtonBarView, so the
            // reminder to review appears only when that button is present.
            if (model.isReady && model.quizList.isNotEmpty()) {
                append("明天记得去生词本复习一下哦～")
            } else {
                append("很顺利的完成了阅读呢～")
            }
        }
        Text(text = attributedString, color = Color.Black, fontSize = 15.sp)
    }
}

@Composable
private fun ButtonBarView(model:WordQuizInArticleViewModel, modifier: Modifier = Modifier) {
    // When the review button is shown, the weighted Spacer expands the row to the card's width and
    // pushes the confirm button to the right. Otherwise the row wraps only the confirm button, and
    // the card's column centres it.
    Row(modifier = modifier.padding( horizontal = 30.dp ), verticalAlignment = Alignment.CenterVertically) {
        // 课后复习按钮
        if (model.isReady && model.quizList.isNotEmpty()) {
            // This only raises the quiz-view flag. isShowFinishReadingView is left unchanged, so
            // the finish overlay stays shown underneath.
            Box(modifier = Modifier.clickScaleAnimation(onClick = {
                ViewStateModel.shared.isShowWordQuizInArticleView = true
            }).shadow(4.dp, RoundedCornerShape(10.dp), true, spotColor = Color.DarkGray)
                .border(2.dp, orange, RoundedCornerShape(10.dp))
                .background(Color.White, RoundedCornerShape(10.dp))
                    .size(100.dp, 35.dp), contentAlignment = Alignment.Center) {
                Text(text = "课后复习", color = orange, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
        }

        // 我知道了按钮
        Box(modifier = Modifier.clickScaleAnimation(onClick = ::goBack)
            .shadow(4.dp, RoundedCornerShape(10.dp), true, spotColor = Color.DarkGray)
            .background(Brush.verticalGradient(listOf(Color(0xFFFFB77C), orange)), RoundedCornerShape(10.dp))
            .size(100.dp, 35.dp), contentAlignment = Alignment.Center) {
            Text(text = "我知道了", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The back key and the confirm button both call this, so every way out hides the overlay, resets
 * the quiz model and resumes timing.
 */
private fun goBack() {
    ViewStateModel.shared.isShowFinishReadingView = false
    WordQuizInArticleViewModel.shared.reset()
    // This restarts the timer that the LaunchedEffect stopped, so each visit to the page pairs one
    // stop with one start.
    ReadingTimeTracker.shared.startTracking()
}

@Preview
@Composable
fun ArticleFinishReadingViewPreview() {
    // The shared preview flag is set before the composable runs, because that composable's effect
    // calls into shared singletons.
    DeviceManager.shared.isPreview = true
    ArticleFinishReadingView(modifier = Modifier.fillMaxSize(), articleID = 100083702, minutes = 4)
}
