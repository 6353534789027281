/*
 * Draws a dimmed full-screen overlay on the article screen while the shared ArticleGuideManager
 * reports a current guide, showing that guide's picture and caption above a button that asks the
 * manager to finish it. Manager state is read directly on each composition: currentGuide picks the
 * step, and isLastGuide picks the button label. ArticleSettingGuideView stands apart: it shows a
 * small red dot until the manager's settingGuideFinished flag is set.
 */
package com.valrofen.reading.View.Guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Manager.ArticleGuideManager
import com.valrofen.reading.Manager.ArticleGuideOptions
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.R
import com.valrofen.reading.ui.theme.purple

@Composable
fun ArticleGuideView(modifier: Modifier = Modifier) {
    val articleGuideManager = ArticleGuideManager.shared
    Box(modifier = modifier.fillMaxSize()) {
        if (articleGuideManager.currentGuide != "") {
            // remember keeps one interaction source across recompositions, so the clickable
            // modifier does not get a new one each time.
            val interactionSource = remember {
                MutableInteractionSource()
            }
            // The overlay swallows taps so the content underneath can't be used during the guide
            Box(
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(
                        indication = null,
                        onClick = {},
                        interactionSource = interactionSource,
                    )
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                guideView(articleGuideManager)
            }
        }
    }
}

@Composable
private fun guideView(articleGuideManager: ArticleGuideManager, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each guide value maps to its own illustration. A value that matches neither branch still
        // shows the button, with no picture above it.
        when (articleGuideManager.currentGuide) {
            ArticleGuideOptions.ARTICLE_WORD_CLICK -> articleWordClickGuideView()
            ArticleGuideOptions.ARTICLE_SENTENCE_SELECTION -> articleSentenceSelectionGuideView()
        }
        // Tapping hands control back to the manager through finishCurrentGuide, and the manager
        // decides which guide, if any, comes next.
        Button(
            onClick = { articleGuideManager.finishCurrentGuide() },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonColors(
                containerColor = lerp(purple, Color.White, 0.1f),
                contentColor = Color.White,
                disabledContainerColor = purple,
                disabledContentColor = Color.White,
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 8.dp,
            ),
            contentPadding = PaddingValues(10.dp),
        ) {
            Text(
                text = if (articleGuideManager.isLastGuide()) "开始阅读" else "下一步",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Stacks the word-tap illustration over a white caption, 10 dp apart.
 * articleSentenceSelectionGuideView uses the same layout with the long-press image and caption.
 */
@Composable
private fun articleWordClickGuideView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(id = R.drawable.user_guide_article_word_click), contentDescription = "用户指引")
        Text(
            text = "点击单词查看释义",
            color = Color.White,
            fontSize = 17.sp,
        )
    }
}

@Composable
private fun articleSentenceSelectionGuideView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(id = R.drawable.user_guide_article_sentence_selection), contentDescription = "用户指引")
        Text(
            text = "长按使用高级功能",
            color = Color.White,
            fontSize = 17.sp,
        )
    }
}

@Composable
fun ArticleSettingGuideView(modifier: Modifier = Modifier) {
    // The early return means nothing is laid out, and the caller's modifier goes unused, once the
    // settings guide is finished.
    if (ArticleGuideManager.shared.settingGuideFinished) {
        return
    }
    // An 8 dp red circle, added after the caller's modifier chain.
    Box(
        modifier = modifier
            .size(8.dp)
            .background(color = Color.Red, shape = CircleShape)
    )
}

@Preview
@Composable
fun ArticleGuideViewPreview() {
    // Sets a global flag on DeviceManager before composing, so the preview renders with it on.
    // Nothing here resets the flag afterwards.
    DeviceManager.shared.isPreview = true
    ArticleGuideView()
}
