/*
 * Shows the word cards of one star level of the vocabulary star map, under a top bar with a back
 * button, the level's stars and its label. All data comes from the shared level-detail view model,
 * and the local composables read `viewModel.currentLevel` directly, so that one value drives the
 * stars, the label and the progress target. On entry the word list is refreshed once. A
 * `snapshotFlow` over the active scroll state then keeps `currentWordIndex` on the first visible
 * item and hands each layout snapshot to a collector built with the view model. Closing only
 * clears a flag on the shared view-state model, from either the back button or system back.
 */
package com.valrofen.reading.View.Stats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.Stats.StarMapWord
import com.valrofen.reading.Dal.Stats.VocabularyStarMapLevelDetailViewModel
import com.valrofen.reading.Dal.Stats.VocabularyStarMapViewModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Util.SoundPlayer
import com.valrofen.reading.Util.getDaysRemaining
import com.valrofen.reading.ui.theme.orange

@Composable
fun VocabularyStarMapLevelDetailView(modifier: Modifier = Modifier) {

    // These are process-wide singletons; nothing here creates or disposes them, so their state
    // outlives this screen.
    val viewModel = VocabularyStarMapLevelDetailViewModel.shared
    val player = SoundPlayer.shared
    val manager = DeviceManager.shared

    // Both states are remembered, but only one is attached to a lazy container, picked by the same
    // `isPad && isLandscape` test used in `contentView`. If the two tests ever disagreed, the
    // collector would watch an unattached state and see no visible items.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()

    // Closing does nothing more than flip the visibility flag; the view model's list and index are
    // left as they are for the next entry.
    fun goBack() {
        ViewStateModel.shared.isShowVocabularyStarMapLevelDetailView = false
    }

    // Keyed on `Unit`, so the fetch runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshAndFetchStarMapWords()
    }

    // The branch is chosen at composition. When orientation changes, the effect for the other
    // layout starts and the old one is cancelled as it leaves composition.
    if (manager.isPad && manager.isLandscape) {
        LaunchedEffect(gridState) {
            val loadMore = LazyGridLoadMoreCollector(viewModel)
            // `snapshotFlow` emits again whenever the grid's layout info changes, such as on a
            // scroll or when the item count grows.
            snapshotFlow { gridState.layoutInfo }
                .collect { info ->
                    val visible = info.visibleItemsInfo
                    // The visible list is empty before the first layout pass and when there are no
                    // words, so the index falls back to 0.
                    if (visible.isEmpty()) {
                        viewModel.currentWordIndex = 0
                    } else {
                        // In the two-column grid the first visible item is the left card of the
                        // top row. With items 6 to 9 on screen, `currentWordIndex` becomes 6.
                        viewModel.currentWordIndex = visible.first().index
                    }
                    loadMore.emit(info)
                }
        }
    } else {
        LaunchedEffect(listState) {
            val loadMore = LazyListLoadMoreCollector(viewModel)
            snapshotFlow { listState.layoutInfo }
                .collect { info ->
                    val visible = info.visibleItemsInfo
                    // Same reset as in the grid branch, for the single-column list.
                    if (visible.isEmpty()) {
                        viewModel.currentWordIndex = 0
                    } else {
                        // The list also holds the footer at index `wordList.size`, so when only
                        // the footer is on screen this index equals the word count.
                        viewModel.currentWordIndex = visible.first().index
                    }
                    // The footer is the last item here, so the next page is fetched once it shows.
                    loadMore.emit(info)
                }
        }
    }

    @Composable
    fun backButtonView(modifier: Modifier = Modifier) {
        IconButton(
            onClick = { goBack() },
            modifier = modifier
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(22.dp),
                tint = Color.Black
            )
        }
    }

    // Draws `currentLevel` images, then `5 - currentLevel` gray stars, for five in total. For
    // example, level 2 gives two images from `starMapColor[2]` and three gray stars. Every filled
    // star uses the one image for the current level. A level above 5 makes the second count
    // negative, and `repeat` then draws nothing.
    @Composable
    fun starView(modifier: Modifier = Modifier) {
        repeat(viewModel.currentLevel) { level ->
            Image(
                painter = painterResource(starMapColor[viewModel.currentLevel]),
                contentDescription = "星星",
                modifier = Modifier
                    .size(26.dp)
                    .padding(3.dp),
                contentScale = ContentScale.Fit
            )
        }
        repeat(5 - viewModel.currentLevel) { level ->
            Icon(
                imageVector = Icons.Rounded.Star,
                contentDescription = "Star",
                modifier = Modifier.size(26.dp),
                tint = Color.LightGray
            )
        }
    }

    @Composable
    fun titleView(modifier: Modifier = Modifier) {
        // With equal spacers on both sides, the 40dp end padding moves the title's visual center
        // 20dp to the left.
        Row(
            modifier = modifier.padding(end = 40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            starView()
            Text(
                text = starMapLabel[viewModel.currentLevel],
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // The two weighted spacers split the leftover width evenly, centering the title in the space
    // to the right of the back button.
    @Composable
    fun topBarView(modifier: Modifier = Modifier) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            backButtonView()
            Spacer(Modifier.weight(1f))
            titleView()
            Spacer(Modifier.weight(1f))
        }
    }

    @Composable
    fun wordTitleView(word: StarMapWord, modifier: Modifier = Modifier) {
        Row(
            modifier = modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = word.word,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.weight(1f))
            // The stars show the screen's level, not anything stored on the word, so every card
            // displays the same rating.
            starView()
        }
    }

    @Composable
    fun speechView(label: String, phone: String, speech: String, modifier: Modifier = Modifier) {
        // Tapping the chip passes the speech string to the shared player. The phonetic text is
        // wrapped in slashes, so "abc" displays as "/abc/".
        Box(
            modifier = Modifier
                .clickable { player.play(speech) }
                .background(Color.Gray.copy(alpha = 0.2f), RoundedCornerShape(5.dp))
                .padding(5.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = "播放音频",
                    modifier = Modifier.size(18.dp)
                )
                Text(text = label, fontSize = 13.sp)
                Text(text = "/${phone}/", fontSize = 14.sp)
            }
        }
    }

    @Composable
    fun wordSpeechView(word: StarMapWord, modifier: Modifier = Modifier) {
        // `FlowRow` moves the second chip onto a new line when the card is too narrow for both.
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            speechView("英", word.ukPhone, word.ukSpeech)
            speechView("美", word.usPhone, word.usSpeech)
        }
    }

    // Shows how close the word is to its next star. The bar fills by elapsed days over required
    // days, with the countdown text laid over it.
    @Composable
    fun wordProgressView(word: StarMapWord, modifier: Modifier = Modifier) {
        val daysRemaining = getDaysRemaining(word.timeToReview)
        // `levelRiseRequireDays` is indexed by level. This view is only called when `currentLevel`
        // is below 5, so the array needs entries for levels 0 to 4.
        val requireDays = VocabularyStarMapViewModel.shared.levelRiseRequireDays[viewModel.currentLevel]

        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Progress is `(requireDays - daysRemaining) / (requireDays + 0.001)`. For 7 required
            // days and 3 remaining, that is 4 / 7.001 ≈ 0.571. The 0.001 keeps a zero requirement
            // from dividing by zero. Overdue words, with negative remaining days, give a value
            // above 1, which the Material 3 indicator clamps to a full bar.
            LinearProgressIndicator(
                progress = { ((requireDays - daysRemaining).toFloat() / (requireDays + 0.001f)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .clip(RoundedCornerShape(50)),
                color = orange.copy(alpha = 0.3f),
                trackColor = Color.Gray.copy(alpha = 0.3f),
                strokeCap = StrokeCap.Butt,
                gapSize = 0.dp,
                drawStopIndicator = {
                    ProgressIndicatorDefaults.drawStopIndicator(
                        drawScope = this,
                        stopSize = 0.dp,
                        color = Color.Gray,
                        strokeCap = StrokeCap.Butt
                    )
                }
            )

            // A positive remaining count shows the countdown. Zero or negative shows the
            // ready-to-review text.
            Text(
                text = if (daysRemaining > 0) "还有${daysRemaining}天可升星" else "可复习升星",
                color = Color.White,
                fontSize = 12.sp
            )
        }
    }

    @Composable
    fun wordView(word: StarMapWord, modifier: Modifier = Modifier) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(15.dp),
                    spotColor = Color.DarkGray.copy(alpha = 1.0f)
                )
                .background(Color.White, RoundedCornerShape(15.dp))
                .padding(horizontal = 20.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            wordTitleView(word)
            wordSpeechView(word)
            // Level 5 is the top of the five-star scale, so cards at that level show no progress
            // bar.
            if (viewModel.currentLevel < 5) {
                wordProgressView(word)
            }
        }
    }

    @Composable
    fun contentView(modifier: Modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = modifier.background(orange.copy(alpha = 0.05f))
        ) {
            // The grid has no footer while the list appends one, so their item counts differ by
            // one.
            when (manager.isPad && manager.isLandscape) {
                true -> {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        state = gridState,
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(viewModel.wordList.size) { index ->
                            val word = viewModel.wordList[index]
                            wordView(word)
                        }
                    }
                }

                else -> {
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are addressed by index into `wordList`, so the count and the
                        // lookup both read the current list on each recomposition.
                        items(viewModel.wordList.size) { index ->
                            val word = viewModel.wordList[index]
                            wordView(word)
                        }
                        // The footer is always the last item, at index `wordList.size`.
                        item { WFBottom() }
                    }
                }
            }
        }
    }

    // System back follows the same path as the on-screen back button.
    BackHandler {
        goBack()
    }

    // A clickable with no indication and an empty handler consumes taps on the whole screen, so
    // they do not reach composables underneath this full-screen view. Remembering the interaction
    // source keeps the same instance across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { }
    ) {
        topBarView()
        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
        contentView()
    }
}

/**
 * The preview uses a wide tablet-sized canvas declared as portrait and renders the real screen
 * against the shared singletons.
 */
@Preview(showBackground = true, device = "spec:width=1280dp,height=800dp,dpi=240,isRound=false,chinSize=0dp,orientation=portrait")
@Composable
fun VocabularyStarMapLevelDetailViewPreview() {
    VocabularyStarMapLevelDetailView()
}

/**
 * The end-of-list footer of the word list.
 */
@Composable
fun WFBottom() {
    // The 100dp bottom padding leaves empty space under the dots at the end of the list.
    Text(
        ". . .",
        modifier = Modifier.fillMaxWidth().padding(bottom = 100.dp),
        color = Color.Gray.copy(alpha = 0.8f),
        fontSize = 20.sp,
        textAlign = TextAlign.Center
    )
}
