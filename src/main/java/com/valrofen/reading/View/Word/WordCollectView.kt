/*
 * Builds the saved-words screen: a top bar with a review-mode switch and two mode buttons, then
 * either an empty-state message or a scrolling set of word cards. WordCollectView owns the review
 * flag and both scroll states, sets the collect view model's mode to 1 and fetches when it enters
 * composition, and sends layout changes of the visible list to a load-more collector. Tablets in
 * landscape get a two-column staggered grid and other devices a single column; both add a stats
 * header and a spacer footer. Each card keeps its own IWordViewModel and unfolds into a detail
 * view that fetches the word's info, can switch to its base form, toggle the star in mode 2 and
 * open the source article through ShowArticleModel.
 */
package com.valrofen.reading.View.Word

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.Word.IWordCollectViewModel
import com.valrofen.reading.Dal.Word.IWordViewModel
import com.valrofen.reading.Dal.Word.WordCollectInfoWithId
import com.valrofen.reading.Dal.Word.WordCollectViewModelPreview
import com.valrofen.reading.Dal.Word.WordViewModel
import com.valrofen.reading.Dal.Word.WordViewModelPreview
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.ViewLogicManager
import com.valrofen.reading.R
import com.valrofen.reading.View.Stats.VocabularyStatsView
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.purple
import com.valrofen.reading.ui.theme.yellow

/**
 * Entry composable for the screen; the review flag and scroll states live here so that the top
 * bar, the list and every card read the same instances.
 */
@Composable
fun WordCollectView(
    viewModel: IWordCollectViewModel,
    modifier: Modifier = Modifier
) {
    // Read on every recomposition, so the pad and landscape checks below follow whatever
    // DeviceManager reports at that moment.
    val deviceManager = DeviceManager.shared

    // Hoisted review flag: the switch in the top bar writes it and every card reads it as
    // isHighlighted to cover its translation.
    val isReviewMode = remember { mutableStateOf(false) }
    // remember keeps one derived state across recompositions, and derivedStateOf recomputes only
    // when snapshot state read inside checkUserFormalSignatureExist changes; the header items read
    // it to decide whether the stats block appears.
    val showVocabularyStats = remember { derivedStateOf { MainViewModel.shared.checkUserFormalSignatureExist() } }

    // Both states are created even though only one layout is shown, so a branch switch from an
    // orientation change finds its state already remembered.
    val listState = rememberLazyListState()
    val gridState = rememberLazyStaggeredGridState()

    // Keyed on Unit, so this runs once each time the screen enters composition; every visit starts
    // in mode 1, the same mode the first button in modeView selects.
    LaunchedEffect (Unit) {
        viewModel.mode = 1
        viewModel.refreshAndFetchWordCollect()
    }

    // This condition must match the one in contentView; otherwise the collector would watch a
    // state that no visible list is attached to and load-more would never trigger.
    if (deviceManager.isPad && deviceManager.isLandscape) {
        // Keyed on the state object; when the branch flips, the other effect leaves composition
        // and is cancelled, and this one starts.
        LaunchedEffect(gridState) {
            // snapshotFlow emits a new layoutInfo only when the value read here changes, so the
            // collector receives an update on each scroll or layout pass rather than on every
            // frame.
            snapshotFlow { gridState.layoutInfo }
                .collect(StaggeredGridLoadMoreCollector(viewModel))
        }
    } else {
        // Same wiring as the grid branch, for the single-column list.
        LaunchedEffect(listState) {
            snapshotFlow { listState.layoutInfo }
                .collect(LazyListLoadMoreCollector(viewModel))
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            topBarView(isReviewMode, viewModel)

            // When the collection is empty, neither the list nor the grid is composed, so the
            // collectors above see a state that has no attached items.
            if (viewModel.wordCollect.isEmpty()) {
                EmptyWordCollectView()
            } else {
                contentView(deviceManager, gridState, viewModel, listState, showVocabularyStats, isReviewMode)

            }
        }
    }
}

/**
 * Switch and label that write straight into the hoisted review flag; the modifier parameter is
 * accepted but not applied to the Row.
 */
@Composable
private fun reviewModeToggleView(
    state: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Scaled to 0.8 so the switch fits the height of the 30dp mode buttons in the same bar.
        Switch(
            checked = state.value,
            onCheckedChange = { state.value = it },
            modifier = Modifier.scale(0.8f),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = purple,
                uncheckedThumbColor = Color.Gray.copy(alpha = 0.3f),
                uncheckedTrackColor = Color.Gray.copy(alpha = 0.1f),
                uncheckedBorderColor = Color.Gray.copy(alpha = 0.1f)
            ))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "复习模式",
            style = TextStyle(
                color = Color.Black,
                fontSize = 18.sp
            )
        )
    }
}

/**
 * One half of the segmented mode control; list must hold at least four corner sizes in the order
 * topStart, topEnd, bottomEnd, bottomStart, or indexing throws.
 */
@Composable
private fun modeButton(
    model: IWordCollectViewModel,
    mode: Int,
    isSelected: Boolean,
    list: List<CornerSize>,
    text: String,
    modifier: Modifier = Modifier
) {
    // mode is assigned before the refresh call, so anything the refresh reads from mode already
    // sees the new value; tapping the button that is already selected still refetches.
    Button(
        onClick = {
            model.mode = mode
            model.refreshAndFetchWordCollect()
        },
        modifier = modifier.size(width = 80.dp, height = 30.dp),
        shape = RoundedCornerShape(
            topStart = list[0],
            topEnd = list[1],
            bottomEnd = list[2],
            bottomStart = list[3]
        ),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isSelected) Color.White else Color.Gray.copy(alpha = 0.3f),
            contentColor = if (isSelected) purple else Color.Black
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = if (isSelected) 8.dp else 0.dp
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The selected button is drawn white with purple text, 8dp elevation and 14sp text,
        // against gray, flat and 13sp for the unselected one.
        Text(text = text, fontSize = if (isSelected) 14.sp else 13.sp)
    }
}

/**
 * Selection is derived only from model.mode: mode 1 highlights the first button and mode 2 the
 * second, and any other value leaves both unselected.
 */
@Composable
private fun modeView(
    model: IWordCollectViewModel,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        val isQueryMode = model.mode == 1
        // Rounded 20dp on the left corners and square on the right, so together with the next
        // button, which is rounded only on the right, the pair reads as one pill.
        modeButton(model, 1, isQueryMode, listOf(CornerSize(20.dp), CornerSize(0.dp), CornerSize(0.dp), CornerSize(20.dp)), "查询历史")

        val isCollectMode = model.mode == 2
        modeButton(model, 2, isCollectMode, listOf(CornerSize(0.dp), CornerSize(10.dp), CornerSize(10.dp), CornerSize(0.dp)), "单词收藏")
    }
}

@Composable
private fun topBarView(
    isReviewMode: MutableState<Boolean>,
    model: IWordCollectViewModel,
    modifier: Modifier = Modifier
) {
    // Padding comes before fillMaxWidth, so the white background spans the full width while the
    // contents sit 15dp in from each side.
    Row(
        modifier = modifier
            .background(Color.White)
            .padding(vertical = 10.dp)
            .padding(horizontal = 15.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        reviewModeToggleView(isReviewMode)
        modeView(model)
    }
}

/**
 * Tappable label plus fox image; a tap anywhere in the column opens the word review screen through
 * ViewLogicManager.
 */
@Composable
private fun foxReviewView(
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clickable {
                ViewLogicManager.shared.openWordReviewView()
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The -5dp offset shifts the label left relative to the centered image below it.
        Text(
            text = "点我复习",
            color = orange,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.offset(x = (-5).dp)
        )
        Image(
            painter = painterResource(id = R.drawable.fox_for_word_review),
            contentDescription = "小狐狸",
            contentScale = ContentScale.FillHeight,
            modifier = Modifier.height(80.dp)
        )
    }
}

/**
 * Reading state.value inside this small composable limits recomposition to here when the stats
 * flag changes, and draws nothing when the flag is false.
 */
@Composable
fun vocabularyStatsView(
    state: State<Boolean>,
    modifier: Modifier = Modifier
) {
    if (state.value) {
        VocabularyStatsView()
    }
}

/**
 * Header item for the grid; it currently renders exactly what the list header renders.
 */
@Composable
private fun gridHeaderView(
    showVocabularyStats: State<Boolean>
) {
    vocabularyStatsView(showVocabularyStats)
}

@Composable
private fun listHeaderView(
    showVocabularyStats: State<Boolean>
) {
    vocabularyStatsView(showVocabularyStats)
}

/**
 * The remembered view model lives in this item's slot; when the item scrolls far enough to be
 * disposed it is dropped, and a new one is created when the item comes back.
 */
@Composable
private fun gridWordCollectItem(
    item: WordCollectInfoWithId,
    manager: DeviceManager,
    model: IWordCollectViewModel,
    isReviewMode: MutableState<Boolean>
) {
    // Preview builds use a stub view model instead of the real one.
    val wordViewModel: IWordViewModel = remember { if (manager.isPreview) WordViewModelPreview() else WordViewModel() }
    WordCollectInfoView(
        data = item,
        viewModel = wordViewModel,
        isHighlighted = isReviewMode.value,
        wordCollectViewModel = model
    )
}

@Composable
private fun listWordCollectItem(
    item: WordCollectInfoWithId,
    manager: DeviceManager,
    model: IWordCollectViewModel,
    isReviewMode: MutableState<Boolean>
) {
    // Same per-item view model pattern as the grid item, for the single-column list.
    val wordViewModel: IWordViewModel = remember { if (manager.isPreview) WordViewModelPreview() else WordViewModel() }
    WordCollectInfoView(
        data = item,
        viewModel = wordViewModel,
        isHighlighted = isReviewMode.value,
        wordCollectViewModel = model
    )
}

/**
 * Invisible ". . ." that leaves 100dp of empty space at the end of the list or grid.
 */
@Composable
private fun WordCollectViewFooter() {
    // Total height is one 20sp line plus 100dp, so the last card can scroll clear of anything
    // drawn over the bottom of the screen.
    Text(
        text = ". . .",
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 100.dp),
        fontSize = 20.sp,
        textAlign = TextAlign.Center,
        color = Color.Transparent
    )
}

@Composable
private fun contentView(
    manager: DeviceManager,
    gridState: LazyStaggeredGridState,
    model: IWordCollectViewModel,
    listState: LazyListState,
    showVocabularyStats: State<Boolean>,
    isReviewMode: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Items are added without keys in both branches, so any remembered state inside a card is tied
    // to its position rather than to a particular word.
    if (manager.isPad && manager.isLandscape) {
        // Header and footer are plain items without a span argument, so in this two-lane grid each
        // takes a single lane rather than the full width.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            state = gridState,
            contentPadding = PaddingValues(10.dp),
            verticalItemSpacing = 12.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                gridHeaderView(showVocabularyStats)
            }

            // One item call per entry, with the same result as the items(...) call used in the
            // list branch.
            model.wordCollect.forEach { info ->
                item {
                    gridWordCollectItem(info, manager, model, isReviewMode)
                }
            }

            item {
                WordCollectViewFooter()
            }
        }
    } else {
        // background is applied before the padding, so the gray tint fills the whole area
        // including the 10dp margins around the cards.
        LazyColumn (
            modifier = modifier
                .background(Color.Gray.copy(alpha = 0.1f))
                .fillMaxSize()
                .padding(top = 10.dp)
                .padding(horizontal = 10.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { listHeaderView(showVocabularyStats) }
            items(model.wordCollect) { info ->
                listWordCollectItem(info, manager, model, isReviewMode)
            }
            item { WordCollectViewFooter() }
        }
    }
}

/**
 * The -50dp offset raises the vertically centered icon and two text lines above the true center,
 * and spacedBy keeps 10dp between them.
 */
@Composable
fun EmptyWordCollectView(
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.background(Color.Gray.copy(alpha = 0.1f))) {
        Column (
            modifier = Modifier
                .offset(y = (-50).dp)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)
        ) {
            Icon(Icons.Outlined.AutoStories, contentDescription = "书籍", modifier = Modifier.size(40.dp), tint = Color.Black.copy(alpha = 0.3f))
            Text(text = "生词本是空的", color = Color.Black.copy(alpha = 0.3f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(text = "阅读中点击单词即可查询哦", color = Color.Black.copy(alpha = 0.3f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Card shell: when the word view model's isShowSelf is false nothing is drawn; otherwise the
 * summary is always shown and the detail view is added below it while showUnfoldView is true.
 */
@Composable
fun WordCollectInfoView(
    data: WordCollectInfoWithId,
    viewModel: IWordViewModel,
    isHighlighted: Boolean,
    wordCollectViewModel: IWordCollectViewModel,
    modifier: Modifier = Modifier
) {
    // Fold state per card, toggled by a tap on the summary and by the unfold view's click
    // callback.
    val showUnfoldView = remember { mutableStateOf(false) }

    if (viewModel.isShowSelf) {
        val baseModifier = modifier
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(15.dp),
                spotColor = Color.Gray.copy(alpha = 0.3f)
            )
            .background(Color.White, RoundedCornerShape(15.dp))
        Box(modifier = baseModifier) {
            wordCollectInfoView(showUnfoldView, data, isHighlighted)
            if (showUnfoldView.value) {
                // Marking the word as collected means the unfold view's click handler skips
                // toggling isShowSelf, so tapping the detail only folds the card instead of hiding
                // it, and the star starts filled.
                viewModel.isCollected = true
                WordCollectInfoUnfoldView(data, viewModel, wordCollectViewModel, { showUnfoldView.value = !showUnfoldView.value })
            }
        }
    }
}

/**
 * Summary row: a tap flips the fold state passed in, the word is shown in bold, and the
 * translation is limited to one line with an ellipsis.
 */
@Composable
private fun wordCollectInfoView(
    state: MutableState<Boolean>,
    data: WordCollectInfoWithId,
    isHighlighted: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clickable { state.value = !state.value }
            .fillMaxWidth()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row (
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = data.word, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                text = ">",
                fontSize = 19.sp
            )
        }

        Box {
            Text(text = data.translation, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // In review mode an opaque block the exact size of the translation text is drawn over
            // it, hiding the meaning while the word stays visible.
            if (isHighlighted) {
                Box (
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color(0xFFD5CAEB))
                )
            }
        }
    }
}

/**
 * Detail view: the fetch starts once per entry into composition, and because folding removes this
 * view, every unfold fetches again; nothing is drawn until isFetchFinished is true.
 */
@Composable
fun WordCollectInfoUnfoldView(
    data: WordCollectInfoWithId,
    viewModel: IWordViewModel,
    wordCollectViewModel: IWordCollectViewModel,
    isShowWordInfoToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // True while the detail shows the collected word itself; a tap on the base-form row sets it to
    // false, which hides the star and the link back to the article.
    val prototypeIsShowWordInfo = remember { mutableStateOf(true) }
    val showArticleModel = ShowArticleModel.shared

    LaunchedEffect (Unit) {
        viewModel.fetchWordInfo(data.word)
    }

    Column(
        modifier = modifier
            .clickable {
                // Any tap on the detail folds the card through the callback; isShowSelf is toggled
                // only when the word is not marked as collected.
                isShowWordInfoToggle()
                if (!viewModel.isCollected) {
                    viewModel.isShowSelf = !viewModel.isShowSelf
                }
            }
            .background(Color.White)
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (viewModel.isFetchFinished) {
            wordView(viewModel, wordCollectViewModel, prototypeIsShowWordInfo, data)
            WordSpeechView(viewModel)
            WordTranslationView(viewModel)
            prototypeView(viewModel, prototypeIsShowWordInfo)
            // A positive articleId is required for the link, so entries with an id of 0 or below
            // never offer a jump to the article.
            if (prototypeIsShowWordInfo.value && data.articleId > 0) {
                goBackToArticleView(showArticleModel, data)
            }
        }
    }
}

/**
 * Transparent button around the star; wordInArticle is copied from the entry before
 * handleCollectStatus runs, so that call works with this entry's text together with its article id
 * and paragraph index.
 */
@Composable
private fun collectView(
    viewModel: IWordViewModel,
    data: WordCollectInfoWithId,
    modifier: Modifier = Modifier
) {
    Button(
        onClick = {
            viewModel.wordInArticle = data.wordInArticle
            viewModel.handleCollectStatus(data.articleId, data.paragraphIndex)
        },
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.Unspecified
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The star and its color follow isCollected on every recomposition, so a change made by
        // handleCollectStatus shows on the next frame.
        val starImage = if (viewModel.isCollected) Icons.Filled.Star else Icons.Outlined.StarOutline
        val starColor = if (viewModel.isCollected) yellow else Color.Gray

        Icon(starImage, contentDescription = "收藏", modifier = Modifier.size(28.dp), tint = starColor)
    }
}

/**
 * Header of the unfolded card: the fetched phrase, or an empty string while wordInfo is null, and
 * a ">" rotated 90 degrees so that it points down while the card is open.
 */
@Composable
private fun wordView(
    model: IWordViewModel,
    wordCollectViewModel: IWordCollectViewModel,
    state: MutableState<Boolean>,
    data: WordCollectInfoWithId,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .padding(horizontal = 15.dp)
            .padding(top = 10.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = model.wordInfo?.returnPhrase ?: "", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The star appears only in mode 2 and only while the original word, not its base form,
            // is displayed.
            if (state.value && wordCollectViewModel.mode == 2) {
                collectView(model, data)
            }
            Text(
                text = ">",
                modifier = Modifier.rotate(90f),
                fontSize = 20.sp,
            )
        }
    }
}

/**
 * Shown only when the fetched info has a non-empty base form; a tap loads that form into the same
 * view model and clears the state flag, so the detail then describes the base form.
 */
@Composable
private fun prototypeView(model: IWordViewModel, state: MutableState<Boolean>, modifier: Modifier = Modifier) {
    if (!model.wordInfo?.prototype.isNullOrEmpty())  {
        // The padding before the border gives the outer margin, and the padding after clickable
        // gives the spacing inside the outlined row.
        Row (
            modifier = modifier
                .padding(horizontal = 10.dp, vertical = 3.dp)
                .border(
                    width = 1.dp,
                    color = Color.Black.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(5.dp)
                )
                .clickable {
                    model.fetchWordInfo(model.wordInfo?.prototype ?: "")
                    state.value = false
                }
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row (
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ){
                Text(text = "原形:")
                Text(text = model.wordInfo?.prototype ?: "", fontSize = 20.sp)
            }
            Text(
                text = ">",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Right-aligned link that points the shared ShowArticleModel at the entry's article, paragraph and
 * word, then asks for the article to be shown.
 */
@Composable
private fun goBackToArticleView(
    model: ShowArticleModel,
    data: WordCollectInfoWithId,
    modifier: Modifier = Modifier
) {
    Row (
        modifier = modifier.fillMaxWidth().padding(end = 20.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "查看原文语境 >>",
            modifier = Modifier.clickable {
                // reset runs before the assignments so it cannot overwrite the new article id,
                // paragraph index and highlight; isShowArticle is assigned last, once the other
                // fields are in place.
                model.reset()
                model.articleId = data.articleId
                model.activeIndex = data.paragraphIndex
                model.highlighted = data.wordInArticle
                model.isShowArticle = true
            },
            color = Color.Gray,
            fontSize = 18.sp
        )
    }
}

/**
 * Renders the whole screen with the preview collect view model, so no real data source is
 * involved.
 */
@Preview(showBackground = true)
@Composable
fun WordCollectViewPreview() {
    WordCollectView(WordCollectViewModelPreview(), Modifier)
}
