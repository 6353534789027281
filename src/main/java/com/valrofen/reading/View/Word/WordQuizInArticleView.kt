/*
 * Runs a card-stack quiz on the words from an article, driven by the singleton
 * WordQuizInArticleViewModel. model.init runs when the view enters composition. WordQuizCardStack
 * then lays out the four slots of model.cardDataList, and indexOffset decides which slot is
 * current, so a change in indexOffset makes every card animate to its new pose. Answering the
 * current card calls handleAnswer and then showBottomView. The bottom bar's next action either
 * closes the view on the last quiz or moves on through nextCardAfterDelay, behind a flag that lets
 * only one move run at a time. The top bar, stack, card and bottom bar are public and are also
 * used by WordQuizView.
 */
package com.valrofen.reading.View.Word

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Dal.Word.IWordQuizModel
import com.valrofen.reading.Dal.Word.WordQuiz
import com.valrofen.reading.Dal.Word.WordQuizInArticleViewModel
import com.valrofen.reading.R
import com.valrofen.reading.Util.clickScaleAnimation
import com.valrofen.reading.ui.theme.Red
import com.valrofen.reading.ui.theme.green
import com.valrofen.reading.ui.theme.orange

import kotlinx.coroutines.launch

// 课后复习：本篇文章里查过的单词
@Composable
fun WordQuizInArticleView(
    modifier: Modifier = Modifier
) {
    // A shared instance rather than one remembered here, so its state outlives this composable and
    // init has to set it up again on each entry.
    val model = WordQuizInArticleViewModel.shared
    // Disabled while nextCardAfterDelay runs, so one tap moves on by one card only.
    val enabled = remember { mutableStateOf(true) }
    // The scope belongs to this composition, so leaving the view cancels a pending
    // nextCardAfterDelay.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so init runs once per entry into composition, not on recompositions.
    LaunchedEffect(Unit) {
        model.init()
    }

    // System back does the same as the arrow in the top bar.
    BackHandler { goBack() }

    Column(modifier = modifier.background(Color.White)) {
        quizTopBarView(title = "课后复习", onBack = ::goBack)
        // weight(1f) gives the stack all the height not taken by the top bar and the bottom bar.
        WordQuizCardStack(model.cardDataList, model.indexOffset, model, Modifier.weight(1f))
        if (model.isShowBottomView) {
            WordQuizBottomView(
                isLastQuiz = model.isLastQuiz(),
                onExplanation = { model.showExplanationToggle() },
                onNext = {
                    // The last card closes the quiz; the finish card below stays open.
                    if (model.isLastQuiz()) {
                        goBack()
                    } else if (enabled.value) {
                        // The flag is cleared before the coroutine starts, so a second tap landing
                        // in the same frame already finds it false.
                        enabled.value = false
                        scope.launch { nextCardAfterDelay(model, enabled) }
                    }
                }
            )
        }
    }
}

/**
 * Only hides the view; the shared model keeps its cards until the next init.
 */
private fun goBack() {
    ViewStateModel.shared.isShowWordQuizInArticleView = false
}

@Composable
fun quizTopBarView(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrow is auto-mirrored, so it points the other way in right-to-left layouts.
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(24.dp),
                tint = Color.Black.copy(alpha = 0.6f),
            )
        }
        Text(text = title, color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Where a slot stands relative to the current card: 0 current, 1 next, 2 the one after (hidden),
 * 3 the card just answered, flown out to the left.
 */
private val cardConfigs = listOf(
    CardConfig(offsetX = 0f, offsetY = 0f, scale = 1f, rotation = 0f, layer = 3f, blur = 0f, alpha = 1f),
    CardConfig(offsetX = 0f, offsetY = 40f, scale = 0.92f, rotation = 0f, layer = 2f, blur = 4f, alpha = 0.8f),
    CardConfig(offsetX = 0f, offsetY = 80f, scale = 0.84f, rotation = 0f, layer = 1f, blur = 8f, alpha = 0f),
    CardConfig(offsetX = -1200f, offsetY = 0f, scale = 1f, rotation = -20f, layer = 4f, blur = 0f, alpha = 0f)
)

// The 4 slots of cardDataList as a stack: slot (indexOffset + 1) % 4 is the current card.
@Composable
fun WordQuizCardStack(
    cardDataList: List<WordQuiz?>,
    indexOffset: Int,
    model: IWordQuizModel,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // position is the slot's place in the stack. With indexOffset 0, slot 1 is 0 (current),
        // slot 2 is 1, slot 3 is 2, and slot 0 is (0 - 0 - 1).mod(4) = 3 (flown out). When
        // indexOffset becomes 1, slot 1 moves to 3 and slot 2 becomes current. mod always returns
        // 0..3, so cardConfigs[position] stays in range even when the difference is negative.
        cardDataList.forEachIndexed { slot, quiz ->
            val position = (slot - indexOffset - 1).mod(4)
            val config = cardConfigs[position]
            // The animations run for every slot, even empty ones, so each slot keeps its own
            // animation state. Each step moves a card from position 3 to 2, and both of those
            // poses have alpha 0, so the card's trip back from -1200 to the rear of the stack is
            // never visible.
            val offsetX by animateFloatAsState(config.offsetX, label = "offsetX")
            val offsetY by animateFloatAsState(config.offsetY, label = "offsetY")
            val scale by animateFloatAsState(config.scale, label = "scale")
            val rotation by animateFloatAsState(config.rotation, label = "rotation")
            val blur by animateFloatAsState(config.blur, label = "blur")
            val alpha by animateFloatAsState(config.alpha, label = "alpha")
            // A null slot draws nothing, but it still keeps its place in the rotation.
            if (quiz != null) {
                // zIndex takes config.layer directly instead of an animated value, so a card
                // flying out jumps to layer 4 at once and passes over the new current card. The
                // lambda offset is in pixels, while blur is in dp.
                WordQuizCard(
                    quiz = quiz,
                    model = model,
                    isCurrent = position == 0,
                    modifier = Modifier
                        .zIndex(config.layer)
                        .offset { IntOffset(offsetX.toInt(), offsetY.toInt()) }
                        .scale(scale)
                        .rotate(rotation)
                        .blur(blur.dp)
                        .alpha(alpha)
                )
            }
        }
    }
}

/**
 * isCurrent is the only thing that lets a card accept answers or show the explanation; the cards
 * behind it are just drawn.
 */
@Composable
fun WordQuizCard(
    quiz: WordQuiz,
    model: IWordQuizModel,
    isCurrent: Boolean,
    modifier: Modifier = Modifier
) {
    // The option picked on this card; -1 until answered. One answer per card.
    val chosen = remember(quiz) { mutableIntStateOf(-1) }

    // The outer 20dp padding is the margin around the card, the shadow and white background give
    // the card face, and the inner 20dp padding spaces the content from its edge.
    Column(
        modifier = modifier
            .padding(20.dp)
            .fillMaxSize()
            .shadow(5.dp, RoundedCornerShape(20.dp), spotColor = Color.DarkGray)
            .background(Color.White, RoundedCornerShape(20.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        Text(text = quiz.question, color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        quiz.options.forEachIndexed { index, option ->
            val color = when {
                // Before an answer every border is grey. After it, the right option turns green
                // and a wrong pick turns red. The answer check comes first, so a correct pick
                // shows green, not red.
                chosen.intValue < 0 -> Color.Gray.copy(alpha = 0.3f)
                index == quiz.answer -> green
                index == chosen.intValue -> Red
                else -> Color.Gray.copy(alpha = 0.3f)
            }
            Text(
                text = option,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(2.dp, color, RoundedCornerShape(10.dp))
                    .clickable(enabled = isCurrent && chosen.intValue < 0) {
                        // chosen is set first, so the clickable's enabled condition fails from the
                        // next recomposition on and the card takes no second answer. It is keyed
                        // on quiz, so a new quiz in this slot starts unanswered again.
                        chosen.intValue = index
                        model.handleAnswer(quiz.word, index == quiz.answer, quiz.questionType)
                        model.showBottomView()
                    }
                    .padding(horizontal = 15.dp, vertical = 10.dp),
                color = Color.Black,
                fontSize = 16.sp
            )
        }
        // weight(1f) gives the explanation the card height left below the options, and its
        // LazyColumn scrolls if the text is longer than that.
        if (isCurrent && model.isShowExplanation) {
            explanationView(quiz, Modifier.weight(1f))
        }
    }
}

@Composable
private fun explanationView(
    wordQuiz: WordQuiz,
    modifier: Modifier = Modifier
) {
    // A single-item lazy list, used here just so long explanation text can scroll inside a fixed
    // area.
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Gray.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
    ) {
        item {
            Text(
                text = wordQuiz.explanation,
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 15.dp),
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.source_serif4_bold, weight = FontWeight.Bold))
            )
        }
    }
}

// Shown once the current card is answered: the explanation toggle and the way on.
@Composable
fun WordQuizBottomView(
    isLastQuiz: Boolean,
    onExplanation: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The two fixed-size buttons sit at the two ends of the row.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each button is a Box with clickScaleAnimation handling the tap, sized at 120 by 40dp.
        Box(
            modifier = Modifier
                .clickScaleAnimation(onClick = onExplanation)
                .border(2.dp, orange, RoundedCornerShape(10.dp))
                .size(120.dp, 40.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "解析", color = orange, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Box(
            modifier = Modifier
                .clickScaleAnimation(onClick = onNext)
                .background(orange, RoundedCornerShape(10.dp))
                .size(120.dp, 40.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label switches on the last quiz, matching the caller's onNext, which closes the
            // view in that case.
            Text(text = if (isLastQuiz) "完成" else "下一个", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
