/*
 * Shows the result of a finished review batch as a dialog card centred on a dimmed full-screen
 * backdrop. The card holds a picture, a done message, a sentence giving how many words were
 * reviewed and how many were answered right, and a button that closes the dialog. The counts come
 * from WordQuizViewModel.shared, not from a parameter. System back and the button both call
 * ViewLogicManager.shared.closeWordReviewFinishView, and the backdrop's click handler does
 * nothing. So tapping outside the card neither closes the dialog nor reaches the screen behind it,
 * unlike WordReviewView, where a backdrop tap closes that dialog.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.Word.WordQuizViewModel
import com.valrofen.reading.Manager.ViewLogicManager
import com.valrofen.reading.R
import com.valrofen.reading.Util.clickScaleAnimation
import com.valrofen.reading.ui.theme.orange

// 本轮复习的结果
@Composable
fun WordReviewFinishView(
    modifier: Modifier = Modifier
) {
    // WordQuizView put the counts of the finished batch here before opening this view.
    val model = WordQuizViewModel.shared

    // System back closes this dialog the same way the button does.
    BackHandler { ViewLogicManager.shared.closeWordReviewFinishView() }

    // The empty onClick with no indication takes every tap on the backdrop silently, so nothing
    // behind the dialog reacts while it is open.
    Box(
        modifier = modifier.fillMaxSize().background(Color.Gray.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        // A fixed 300 by 400dp card; the vertical padding and the 30dp spacing set where the
        // image, text and button fall inside it.
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(25.dp))
                .size(300.dp, 400.dp)
                .padding(vertical = 35.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(30.dp)
        ) {
            // FillHeight scales the image to the 100dp height and lets its width follow the aspect
            // ratio.
            Image(
                painter = painterResource(R.drawable.little_fox),
                contentDescription = "小狐狸",
                modifier = Modifier.height(100.dp),
                contentScale = ContentScale.FillHeight
            )
            Text(text = "本轮复习完成啦", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The counts are set in bold orange inside the sentence, with spaces around them. With
            // quizCnt 10 and answerCorrectCnt 7 it reads 复习了 10 个单词，答对 7 个.
            Text(
                text = buildAnnotatedString {
                    append("复习了")
                    withStyle(SpanStyle(color = orange, fontWeight = FontWeight.Bold)) {
                        append(" ${model.quizCnt} ")
                    }
                    append("个单词，答对")
                    withStyle(SpanStyle(color = orange, fontWeight = FontWeight.Bold)) {
                        append(" ${model.answerCorrectCnt} ")
                    }
                    append("个")
                },
                color = Color.Black,
                fontSize = 15.sp
            )
            // The button's gradient runs top to bottom, from a fixed colour into the theme orange.
            Box(
                modifier = Modifier
                    .clickScaleAnimation(onClick = { ViewLogicManager.shared.closeWordReviewFinishView() })
                    .background(Brush.verticalGradient(listOf(Color(0xFFFFB77C), orange)), RoundedCornerShape(10.dp))
                    .size(100.dp, 35.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "我知道了", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
