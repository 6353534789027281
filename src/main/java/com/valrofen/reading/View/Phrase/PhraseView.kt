/*
 * Draws a bottom sheet that lists the key phrases for one paragraph of an article, over a dimmed
 * backdrop. PhraseView stacks backgroundView under a column holding topBarView and phraseListView.
 * The list looks up phraseViewModel.phrases by pIndex and renders one phraseCardView per phrase,
 * each with a collectView star toggle. The sheet closes when articleViewModel.isShowPhraseView is
 * set to false, which happens on a back press or a tap on the backdrop.
 */
package com.valrofen.reading.View.Phrase

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.Article.ArticleViewModelPreview
import com.valrofen.reading.Dal.Article.IArticleViewModel
import com.valrofen.reading.Dal.Phrase.ArticlePhraseViewModel
import com.valrofen.reading.Dal.Phrase.Phrase
import com.valrofen.reading.Dal.Phrase.PhraseCollectModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.ui.theme.yellow

/// 课文重点视图
@Composable
fun PhraseView(
    modifier: Modifier = Modifier,
    phraseViewModel: ArticlePhraseViewModel,
    articleViewModel: IArticleViewModel
) {
    // A back press closes the sheet, not the article beneath it.
    BackHandler {
        articleViewModel.isShowPhraseView = false
    }

    // The box fills the screen and aligns its children to the bottom, so the backdrop covers
    // everything while the sheet sits at the bottom edge.
    Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The backdrop is placed first so it is drawn beneath the sheet and only receives taps
        // that land outside it.
        backgroundView(articleViewModel = articleViewModel)

        // The sheet has an empty click handler with no indication so that taps on it are consumed.
        // Without it, a tap on the sheet would fall through to the backdrop and close the view.
        val clickSource = remember { MutableInteractionSource() }
        Column(
            modifier.clickable(
                interactionSource = clickSource,
                indication = null
            ) {}.border(
                1.dp,
                Color.Gray.copy(0.3f),
                RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
            ).shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                spotColor = Color.DarkGray.copy(1f)
            ).background(Color.White, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            topBarView(Modifier.padding(horizontal = 10.dp).padding(top = 10.dp))
            phraseListView(phraseViewModel, Modifier.padding(bottom = 10.dp))
        }
    }
}

/**
 * Draws a centred 100 by 10 dp rounded grey bar along the top edge of the sheet.
 */
@Composable
private fun decorView(modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier
                .background(Color.Gray.copy(alpha = 0.2f), shape = RoundedCornerShape(20.dp))
                .size(100.dp, 10.dp)
        )
    }
}

/**
 * Builds the sheet header: the decor bar, the title, and an underline.
 */
@Composable
private fun topBarView(modifier: Modifier = Modifier) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        decorView()
        Text(
            "重点短语",
            modifier = Modifier.padding(horizontal = 5.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        // Both dividers start at the left edge. The thin full-width line is overlaid by a thicker
        // 100 dp segment that accents its start.
        Box(contentAlignment = Alignment.CenterStart) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp),
                thickness = 1.dp,
                color = Color.Gray.copy(0.3f)
            )
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp).width(100.dp),
                thickness = 2.dp,
                color = Color.Gray.copy(0.5f)
            )
        }
    }
}

/**
 * Draws the star toggle for one phrase. The PhraseCollectModel is remembered per row. A tap passes
 * the phrase text, the article ID, the paragraph index and the translation to handleCollectStatus.
 */
@Composable
private fun collectView(phraseViewModel: ArticlePhraseViewModel, modifier: Modifier = Modifier, phrase: Phrase) {
    val collectModel = remember {
        mutableStateOf(PhraseCollectModel())
    }
    Column(
        modifier = modifier.clickable {
            collectModel.value.handleCollectStatus(
                phrase.phrase,
                phraseViewModel.articleID,
                phraseViewModel.pIndex,
                phrase.trans
            )
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The icon and its tint both read isCollected when the row recomposes: a filled yellow
        // star when it is true, a grey outline otherwise.
        Icon(
            if (collectModel.value.isCollected) Icons.Default.Star else Icons.Outlined.StarOutline,
            contentDescription = "短语收藏",
            modifier = Modifier.size(26.dp),
            tint = if (collectModel.value.isCollected) yellow else Color.Gray
        )
    }
}

/**
 * Draws one row with the phrase and its translation on the left and the star on the right, on the
 * background colour the caller gives.
 */
@Composable
private fun phraseCardView(
    phraseViewModel: ArticlePhraseViewModel,
    modifier: Modifier = Modifier,
    color: Color, phrase: Phrase
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) makes the text column take the width the star does not need, so long phrases
        // wrap instead of pushing the star out of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 15.dp)
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(phrase.phrase, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(phrase.trans, fontSize = 16.sp)
        }

        collectView(
            phraseViewModel,
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .padding(vertical = 10.dp),
            phrase = phrase
        )
    }
}

/**
 * Lists the current paragraph's phrases. heightIn caps the list at 250 dp, so longer lists scroll
 * inside the sheet rather than growing it.
 */
@Composable
private fun phraseListView(phraseViewModel: ArticlePhraseViewModel, modifier: Modifier = Modifier) {
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .fillMaxWidth()
            .heightIn(max = 250.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The map is keyed by the paragraph index as a string. If that key is missing, ?. skips
        // the loop and the list is empty. Even indices get white rows and odd ones light grey, so
        // rows 0, 1, 2 are white, grey, white.
        phraseViewModel.phrases[phraseViewModel.pIndex.toString()]?.forEachIndexed { index, phrase ->
            phraseCardView(
                phraseViewModel,
                color = if (index % 2 == 0) Color.White else Color.Gray.copy(0.2f),
                phrase = phrase
            )
        }
    }
}

/**
 * Draws a half-transparent grey layer over the whole screen. A tap on it, with no ripple, hides
 * the phrase view through the article view model.
 */
@Composable
private fun backgroundView(articleViewModel: IArticleViewModel, modifier: Modifier = Modifier) {
    val interactSource = remember {
        MutableInteractionSource()
    }
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Gray.copy(alpha = 0.5f))
            .clickable(
                interactionSource = interactSource,
                indication = null
            ) {
                articleViewModel.isShowPhraseView = false
            }
    )
}

@Preview
@Composable
fun PhraseViewPreview() {

    // The preview flag is set before either view model is constructed, so anything those
    // constructors check already sees preview mode.
    DeviceManager.shared.isPreview = true

    val model = ArticlePhraseViewModel()

    // Four identical sample phrases are stored under key "0", which phraseListView reads when
    // pIndex is 0.
    model.phrases["0"] = listOf(
        Phrase("is a test phrase", "这是一个测试短语"),
        Phrase("is a test phrase", "这是一个测试短语"),
        Phrase("is a test phrase", "这是一个测试短语"),
        Phrase("is a test phrase", "这是一个测试短语")
    )

    PhraseView(
        phraseViewModel = model,
        articleViewModel = ArticleViewModelPreview()
    )
}
