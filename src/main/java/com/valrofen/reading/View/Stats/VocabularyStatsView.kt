/*
 * Draws a tappable gradient card that summarises vocabulary progress, with a weekly section on the
 * left and a running-total section on the right. Every value is read from the shared
 * VocabularyStatsViewModel instance, and the root composable passes that object down to each
 * child. The root also builds the Lottie arrow composition and its one-shot progress state once,
 * then hands both to the weekly data row. On first composition a coroutine calls init and then
 * advances the view model's word indices every three seconds, which makes each pollingWord swap to
 * another word. A second effect calls updateWordsCnt when isWaitToChangeCnt becomes true, and the
 * counters then animate to the new totals.
 */
package com.valrofen.reading.View.Stats

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.outlined.AutoGraph
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieAnimationState
import com.airbnb.lottie.compose.LottieCompositionResult
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.valrofen.reading.Dal.Stats.VocabularyStatsViewModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.ViewLogicManager
import com.valrofen.reading.Util.clickScaleAnimation
import com.valrofen.reading.ui.theme.yellow

import kotlinx.coroutines.delay

/**
 * The caller's modifier comes before the click, shadow and size modifiers, so anything it adds
 * wraps the whole card, including the tap area.
 */
@Composable
fun VocabularyStatsView(
    modifier: Modifier = Modifier
) {
    // The same shared instance is passed to every child below, so all sections read one set of
    // counts, word lists and indices.
    val vocabularyStats = VocabularyStatsViewModel.shared

    val weeklyAnimationSpec = LottieCompositionSpec.Asset("arrows.json")
    val weeklyAnimationComposition = rememberLottieComposition(weeklyAnimationSpec)
    // Plays the arrow once at half speed, and only while playArrowsAnim is true. The resulting
    // progress value is remapped where it is drawn in weeklyVocabularyDataView.
    val weeklyArrowAnimationState = animateLottieCompositionAsState(
        composition = weeklyAnimationComposition.value,
        iterations = 1,
        isPlaying = vocabularyStats.playArrowsAnim,
        speed = 0.5f
    )
    // Keyed on Unit, so it starts once when the card enters composition, and the endless loop is
    // cancelled when the card leaves. Because init runs first, the first index change happens 3000
    // ms after init returns.
    LaunchedEffect(Unit) {
        vocabularyStats.init()

        while (true) {
            delay(3000)
            vocabularyStats.updateWordsToShowIndex()
        }
    }

    // The effect restarts whenever the flag changes but acts only on a change to true. If the flag
    // stays true, updateWordsCnt is not called again until the flag goes false and back to true.
    LaunchedEffect(vocabularyStats.isWaitToChangeCnt) {
        if (vocabularyStats.isWaitToChangeCnt) {
            vocabularyStats.updateWordsCnt()
        }
    }

    // Modifier order matters here. The shadow is drawn before the clip, so it stays visible
    // outside the rounded shape. drawBehind comes after the clip, so the gradient is cut to the 40
    // dp corners. Padding comes last, so the gradient fills the full 150 dp height while the
    // content is inset. indication = null removes the ripple on tap.
    Row(
        modifier = modifier
            .clickable(
                onClick = {
                    ViewStateModel.shared.isShowVocabularyStarMapView = true
                },
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            )
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(40.dp),
                spotColor = Color.DarkGray.copy(alpha = 1f)
            )
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(40.dp))
            .drawBehind {
                // With a 300 by 150 px card, the gradient runs from (90, 0) to (210, 150), so the
                // colour changes along a slanted line rather than straight across.
                val width = size.width
                val height = size.height

                // 创建对角渐变
                val gradientBrush = Brush.linearGradient(
                    colors = listOf(Color(0xFFF29A66), Color(0xFFEE6D68)),
                    start = Offset(width * 0.3f, 0f),
                    end = Offset(width * 0.7f, height)
                )

                // 在背景中绘制渐变
                drawRect(
                    brush = gradientBrush,
                )
            }
            .padding(horizontal = 22.dp, vertical = 20.dp)
    ) {
        // Weights 0.7 and 0.3 share the width that is left after the unweighted divider and its 20
        // dp end padding have been measured.
        weeklyVocabularyStatsView(
            weeklyArrowAnimationState,
            vocabularyStats,
            weeklyAnimationComposition,
            modifier = Modifier.weight(0.7f)
        )
        // The divider's own colour is transparent, so the visible line is the background brush,
        // which fades at both ends. The background is applied after the paddings, so the 35 dp top
        // and bottom insets shorten the line and the 20 dp end padding stays empty as a gap.
        VerticalDivider(
            modifier = Modifier
                .padding(vertical = 35.dp)
                .padding(end = 20.dp)
                .fillMaxHeight()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.1f),
                            Color.White.copy(alpha = 0.5f),
                            Color.White.copy(alpha = 0.5f),
                            Color.White.copy(alpha = 0.1f)

                        )
                    )
                ),
            color = Color.Transparent,
            thickness = 1.dp
        )
        totalVocabularyStatsView(vocabularyStats, Modifier.weight(0.3f).padding(top = 1.dp))
    }
}

/**
 * The animation runs only when the word string changes. If the next index points to an identical
 * word, or the list has one entry, nothing moves. The new word slides down from above while the
 * old one slides up and fades.
 */
@Composable
private fun pollingWord(word: String, modifier: Modifier = Modifier) {
    AnimatedContent(
        targetState = word,
        transitionSpec = {
            (slideInVertically { height -> -height } + fadeIn()) togetherWith
                    (slideOutVertically { height -> -height } + fadeOut())
        },
        label = "TextSwitchAnimation"
    ) { targetWord ->
        Text(
            text = targetWord,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
            color = Color.White.copy(alpha = 0.7f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = modifier
        )
    }
}

/**
 * On first composition the counter shows count with no animation. Later changes animate from the
 * value currently shown: for example, 10 to 30 climbs fast and then slows, reaching 30 after 2000
 * ms. A change during an animation continues from the current value.
 */
@Composable
private fun animatedCounter(
    count: Int,
    modifier: Modifier = Modifier
) {
    val animatedValue by animateIntAsState(
        targetValue = count,
        animationSpec = tween(durationMillis = 2000, easing = LinearOutSlowInEasing),
        label = "IntAnimation"
    )
    Text(
        text = "$animatedValue",
        modifier = modifier,
        fontSize = 24.sp,
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun weeklyViewTitleView(
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = Icons.Outlined.AutoGraph,
            contentDescription = "Book",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Text(
            text = "本周词汇成长",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * clickScaleAnimation is first in the chain, so the whole padded pill responds to taps and opens
 * the word review view.
 */
@Composable
private fun reviewButtonView(
    modifier: Modifier = Modifier
) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            .clickScaleAnimation(onClick = {
                ViewLogicManager.shared.openWordReviewView()
            })
            .background(
                color = Color.White.copy(alpha = 0.3f),
                shape = RoundedCornerShape(20.dp)
            )
            .border(
                width = 2.dp,
                color = Color.White.copy(alpha = 0.2f),
                shape = RoundedCornerShape(20.dp)
            )
            .padding(
                horizontal = 10.dp,
                vertical = 3.dp,
            )
    ) {
        // lineHeight is equal to fontSize, so the pill's height comes mainly from the 3 dp
        // vertical padding rather than from extra line spacing.
        Text("去巩固", color = Color.White,
             fontSize = 12.sp,
             fontWeight = FontWeight.Bold,
             lineHeight = 12.sp
        )
    }
}

@Composable
private fun weeklyViewTopBarView(
    modifier: Modifier = Modifier
) {
    // SpaceBetween puts the review button at the right edge, and its 15 dp end padding keeps it
    // away from the divider.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        weeklyViewTitleView()
        reviewButtonView(modifier = Modifier.padding(end = 15.dp))
    }
}

@Composable
private fun weeklyVocabularyNewlyAcquiredView(
    vocabularyStats: VocabularyStatsViewModel,
    modifier: Modifier = Modifier
) {
    // The fixed 80 dp width gives this column and the fortified column the same size. The weighted
    // Spacer pushes the rotating word to the bottom of the available height.
    Column(
        modifier = modifier.width(80.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text( "初识词汇", color = Color.White, fontSize = 12.sp)
        animatedCounter(count = vocabularyStats.weeklyNewAcquiredCnt,)
        Spacer(modifier = Modifier.weight(1f))
        // The guard covers only an empty list. The lookup also relies on
        // weeklyNewAcquiredWordsIndex being inside the list's bounds.
        if (vocabularyStats.weeklyNewlyAcquiredWords.isNotEmpty()) {
            pollingWord(vocabularyStats.weeklyNewlyAcquiredWords[vocabularyStats.weeklyNewAcquiredWordsIndex])
        }
    }
}

@Composable
private fun weeklyVocabularyFortifiedView(
    vocabularyStats: VocabularyStatsViewModel,
    modifier: Modifier = Modifier
) {
    Column(
        modifier =  modifier.width(80.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text( "已巩固", color = Color.White, fontSize = 12.sp)
        animatedCounter(count = vocabularyStats.weeklyFortifiedCnt,)
        Spacer(modifier = Modifier.weight(1f))
        // Same rule as the newly acquired column: the list must be non-empty and
        // weeklyFortifiedWordsIndex must be inside its bounds.
        if (vocabularyStats.weeklyFortifiedWords.isNotEmpty()) {
            pollingWord(vocabularyStats.weeklyFortifiedWords[vocabularyStats.weeklyFortifiedWordsIndex])
        }
    }
}

@Composable
private fun weeklyVocabularyDataView(
    weeklyArrowAnimationState: LottieAnimationState,
    vocabularyStats: VocabularyStatsViewModel,
    weeklyAnimationComposition: LottieCompositionResult,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxSize().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        weeklyVocabularyNewlyAcquiredView(vocabularyStats)

        // Before playback the progress is 0, and after the single iteration it is 1. Both fall
        // outside 0.001 to 0.999, so the arrow then rests at frame 0.9. For example, a progress of
        // 0.5 during playback shows 0.5, and a finished 1.0 shows 0.9.
        LottieAnimation(
            composition = weeklyAnimationComposition.value,
            progress = { if (weeklyArrowAnimationState.value >= 0.001f && weeklyArrowAnimationState.value <= 0.999f) weeklyArrowAnimationState.value else 0.9f },
            modifier = Modifier.padding(end = 20.dp).width(30.dp).alpha(0.7f),
            contentScale = ContentScale.FillWidth
        )
        weeklyVocabularyFortifiedView(vocabularyStats)
    }
}

@Composable
private fun weeklyVocabularyStatsView(
    weeklyArrowAnimationState: LottieAnimationState,
    vocabularyStats: VocabularyStatsViewModel,
    weeklyAnimationComposition: LottieCompositionResult,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        weeklyViewTopBarView()
        weeklyVocabularyDataView(weeklyArrowAnimationState, vocabularyStats, weeklyAnimationComposition)
    }
}

@Composable
private fun totalViewTopBarView(
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text( "累积掌握", color = Color.White, fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        Icon(
            imageVector = Icons.Default.EmojiEvents,
            contentDescription = "Trophy",
            modifier = Modifier.size(24.dp),
            tint = yellow
        )
    }
}

@Composable
private fun totalVocabularyAccessoryView(
    vocabularyStats: VocabularyStatsViewModel,
    modifier: Modifier = Modifier
) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            .background(
                color = Color.White.copy(alpha = 0.2f),
                shape = RoundedCornerShape(5.dp)
            )
            .padding(horizontal = 5.dp, vertical = 0.dp)
    ) {
        // A nonzero weekly gain takes priority. For example, 5 shows "本周⬆5". Otherwise the badge
        // shows the near-mastery count, such as "12即将掌握".
        if (vocabularyStats.weeklyGraspCnt != 0) {
            Text(
                text = "本周⬆${vocabularyStats.weeklyGraspCnt}",
                color = Color.White,
                fontSize = 10.sp
            )
        } else {
            Text(
                text = "${vocabularyStats.totalAlmostGraspCnt}即将掌握",
                color = Color.White,
                fontSize = 10.sp,
                overflow = TextOverflow.Clip, // 设置溢出处理为裁剪
                maxLines = 1
            )
        }
    }
}

@Composable
private fun totalVocabularyStatsView(
    vocabularyStats: VocabularyStatsViewModel,
    modifier: Modifier = Modifier
) {
    // End alignment puts the title, counter, badge and word against the card's right padding.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        totalViewTopBarView()

        animatedCounter(
            count = vocabularyStats.totalGraspCnt,
            modifier = Modifier.padding(top = 6.dp)
        )

        // The badge is shown only when at least one count is nonzero. So when its else branch
        // runs, totalAlmostGraspCnt is nonzero and the badge never reads as zero.
        if (vocabularyStats.totalAlmostGraspCnt != 0 || vocabularyStats.weeklyGraspCnt != 0) {
            totalVocabularyAccessoryView(
                vocabularyStats,
                modifier = Modifier.padding(top = 3.dp)
            )
        }

        Spacer(modifier = Modifier.weight(1f))

        // The 80 dp width cap, together with pollingWord's single line and ellipsis, cuts long
        // words short so the narrow right column is not pushed wider.
        if (vocabularyStats.totalGraspWords.isNotEmpty()) {
            pollingWord(
                vocabularyStats.totalGraspWords[vocabularyStats.totalGraspWordsIndex],
                Modifier.widthIn(max = 80.dp)
            )
        }
    }
}

/**
 * Sets the shared preview flag before composing the card, centred in a full-size box.
 */
@Preview(showBackground = true)
@Composable
fun VocabularyStatsViewPreview() {
    DeviceManager.shared.isPreview = true
    Box (
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ){
        VocabularyStatsView()
    }

}
