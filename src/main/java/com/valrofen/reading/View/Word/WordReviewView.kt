/*
 * Opens word review as a dialog over a dimmed backdrop, on WordQuizViewModel.shared. On entry it
 * fetches how many words are due today and tomorrow, and shows each count as 0 until
 * isReviewStatsReady turns true. The start button calls fetchUserQuiz. A LaunchedEffect keyed on
 * isReady watches for the batch and, once it holds at least one quiz, hides this dialog and shows
 * the quiz view; an empty batch leaves the dialog open. Tapping the backdrop or pressing back
 * closes the dialog, while taps on the card itself are absorbed.
 */
package com.valrofen.reading.View.Word

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Dal.Word.WordQuizViewModel
import com.valrofen.reading.R
import com.valrofen.reading.Util.clickScaleAnimation
import com.valrofen.reading.ui.theme.orange

// 单词复习入口：今天和明天要复习的单词数，开始复习
@Composable
fun WordReviewView(
    modifier: Modifier = Modifier
) {
    // The same shared instance WordQuizView takes its batch from when it starts.
    val model = WordQuizViewModel.shared

    // Runs once per entry into composition, so the counts are fetched again each time the dialog
    // opens.
    LaunchedEffect(Unit) {
        model.fetchUserWordToReviewStats()
    }

    // The start button asks for a batch; the quiz opens once it has arrived with at least one quiz.
    LaunchedEffect(model.isReady) {
        if (model.isReady && model.quizList.isNotEmpty()) {
            // This dialog's flag is cleared as the quiz flag is set, so the two are never left
            // showing together.
            ViewStateModel.shared.isShowWordReviewView = false
            ViewStateModel.shared.isShowWordQuizView = true
        }
    }

    // Back does the same as tapping the backdrop.
    BackHandler { goBack() }

    // Unlike the finish dialog, a tap on the backdrop here closes the dialog.
    Box(
        modifier = modifier.fillMaxSize().background(Color.Gray.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = ::goBack),
        contentAlignment = Alignment.Center
    ) {
        // An empty clickable on the card takes taps inside it, so they never reach the backdrop
        // and close the dialog.
        Column(
            modifier = Modifier
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .background(Color.White, RoundedCornerShape(25.dp))
                .size(300.dp, 400.dp)
                .padding(vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.fox_for_word_review),
                contentDescription = "小狐狸",
                modifier = Modifier.height(100.dp),
                contentScale = ContentScale.FillHeight
            )
            // The counts are plain fields; isReviewStatsReady is the state that brings them in.
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                // Shows 0 until the stats are ready, so nothing from a stale or unset field
                // appears first.
                reviewCntView("今日待复习", if (model.isReviewStatsReady) model.todayToReviewCnt else 0)
                reviewCntView("明日待复习", if (model.isReviewStatsReady) model.tmwToReviewCnt else 0)
            }
            // The tap only asks for a batch; the screen changes later, through the isReady effect
            // above.
            Box(
                modifier = Modifier
                    .clickScaleAnimation(onClick = { model.fetchUserQuiz(listOf()) })
                    .background(Brush.verticalGradient(listOf(Color(0xFFFFB77C), orange)), RoundedCornerShape(10.dp))
                    .size(150.dp, 40.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "开始复习", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws a count in large orange digits above its small label.
 */
@Composable
private fun reviewCntView(title: String, count: Int, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "$count", color = orange, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(text = title, color = Color.Black, fontSize = 14.sp)
    }
}

/**
 * Only hides the dialog; the shared model and any batch it is fetching are left alone.
 */
private fun goBack() {
    ViewStateModel.shared.isShowWordReviewView = false
}
