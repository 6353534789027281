/*
 * Shows a full-screen list of the user's highlights and notes, taken from the shared
 * NoteAndHighlightCollectViewModel. The public NoteAndHighlightCollectView owns the two scroll
 * states and the two pieces of delete-dialog state, and passes them down through mainView and
 * collectListView to each itemView card. A card's delete icon writes both dialog states, and
 * alertView reads them to call deleteHighlight. On entry the view model is asked to refresh, and a
 * snapshotFlow of the active list or grid layout feeds a fetch collector that loads more near the
 * bottom. On a pad in landscape the list is a two-column staggered grid; on any other device or
 * orientation it is a single column.
 */
package com.valrofen.reading.View.NoteAndHighlight

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.NoteAndHighlight.NoteAndHighlightCollectViewModel
import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.ViewLogicManager
import com.valrofen.reading.Util.HighlightColor
import com.valrofen.reading.Util.drawUnderlines
import com.valrofen.reading.Util.formatDateByDay

/*
 * Note and Highlight Collect View
 *
 * 展示用户所有的笔记和划线
 *
 */

private fun goBack(){
    // Closing is only clearing this shared flag. The top-bar back button and the BackHandler both
    // route here, so any extra work on close belongs in this one place.
    ViewStateModel.shared.isShowNoteAndHighlightCollectView = false
}

/**
 * Icon button that closes the screen through goBack; it keeps no state of its own.
 */
@Composable
private fun backButtonView(
    modifier: Modifier = Modifier
) {
    IconButton(
        onClick = { goBack() },
        modifier = modifier
    ) {
        Icon(
            imageVector = Icons.Default.KeyboardArrowLeft,
            contentDescription = "back"
        )
    }
}

/**
 * The two equal-weight spacers centre the title in the space left after the back button. The 40dp
 * end padding shifts the title left, so it sits nearer the middle of the whole row.
 */
@Composable
private fun topBarView(
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {

        backButtonView()

        Spacer(Modifier.weight(1f))

        Text(
            text = "笔记划线",
            modifier = Modifier.padding(end = 40.dp),
            fontSize = 16.sp
        )

        Spacer(Modifier.weight(1f))
    }
}

/**
 * Shows the highlighted passage on a 20%-alpha tint of its mark colour, and lets drawUnderlines
 * draw a thickness-6f underline in the full colour. Both colours come from the same
 * HighlightColor.fromName lookup of markColor, so the tint and the underline always match.
 */
@Composable
private fun selectedTextView(
    modifier: Modifier = Modifier,
    text: String,
    markColor: String,
) {
    // Holds the last text layout across recompositions. drawUnderlines needs it for line
    // positions, but it only exists after the Text below has been laid out once.
    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
    // A single annotation spans the whole text. Its value is the colour name, which drawUnderlines
    // hands to getColor to resolve through HighlightColor.fromName.
    val annotatedText = remember(text, markColor) {
        buildAnnotatedString {
            append(text)
            addStringAnnotation(
                tag = "underline",
                annotation = markColor,
                start = 0,
                end = length
            )
        }
    }
    Box(
        modifier = modifier
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp)
            .fillMaxWidth()
            .background(
                color = HighlightColor.fromName(markColor).color.copy(alpha = 0.2f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // On the first pass drawUnderlines receives a null layout. Then onTextLayout writes the
        // result into state, and that write makes the modifier run again with the real layout.
        Text(
            text = annotatedText,
            modifier = Modifier
                .drawUnderlines(
                    annotatedString = annotatedText,
                    layoutResult = layoutResultState.value,
                    getColor = { HighlightColor.fromName(it).color },
                    thickness = 6f,
                ),
            color = Color(0xFF1F2937),
            fontSize = 16.sp,
            lineHeight = 22.sp,
            onTextLayout = { layoutResultState.value = it }
        )
    }
}

/**
 * Shows a note beside a pen icon on a light grey panel. The text is cut to two lines with an
 * ellipsis, so a long or multi-paragraph note does not stretch the card.
 */
@Composable
private fun noteView(
    modifier: Modifier = Modifier,
    text: String,
) {
    Row(
        modifier = modifier
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp)
            .fillMaxWidth()
            .background(
                color = Color(0xFFF3F4F6),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {

        Icon(
            imageVector = Icons.Outlined.DriveFileRenameOutline,
            contentDescription = "笔记",
            modifier = Modifier.size(20.dp),
            tint = Color.Gray
        )

        Text(
            text = text,
            color = Color(0xFF1F2937),
            fontSize = 12.sp,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

/**
 * One card per highlight. Tapping the card body opens the existing note-and-highlight view for it.
 * The ">> 查看原文" link instead points ShowArticleModel at the source article. The delete icon only
 * records the target and raises the dialog; the actual deletion happens in alertView.
 */
@Composable
private fun itemView(
    toDeleteHighlight: MutableState<UserHighlight?>,
    showDeleteDialog: MutableState<Boolean>,
    highlight: UserHighlight,
    modifier: Modifier = Modifier
) {

    // clickable is applied before shadow and background, so the touch area covers the whole card,
    // including its padding. The shadow uses a 15dp corner while the white fill uses 12dp.
    Column(
        modifier = modifier
            .clickable(
                onClick = {
                    ViewLogicManager.shared.openExistNoteAndHighlightView(highlight)
                }
            )
            .fillMaxWidth()
            .shadow(elevation = 4.dp, shape = RoundedCornerShape(15.dp), spotColor = Color.DarkGray.copy(alpha = 1f))
            .background(
                color = Color.White,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(5.dp)
        ,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {

        //原文
        selectedTextView(
            text = highlight.highlightedText,
            markColor = highlight.markColor
        )

        //笔记
        if (highlight.noteContent != "") {
            // A highlight with no note text gets no note panel, so the card shrinks to the passage
            // and the footer row.
            noteView(text = highlight.noteContent)
        }

        //时间
        Row(
            modifier = Modifier
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the highlight's updatedAt string as formatted by formatDateByDay, in muted
            // grey.
            Text(
                text = formatDateByDay(highlight.updatedAt),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 14.sp
            )

            // The weighted spacer pushes the source link and the delete button to the right edge
            // of the footer.
            Spacer(Modifier.weight(1f))

            Text(
                modifier = Modifier
                    .clickable{
                        // reset() runs before the new fields are set, so it cannot overwrite them.
                        // isShowArticle is raised last, once the article id and paragraph index
                        // are already in place. The paragraph index becomes activeIndex, so the
                        // article opens at the paragraph that holds the highlight.
                        ShowArticleModel.shared.reset()
                        ShowArticleModel.shared.articleId = highlight.articleId
                        ShowArticleModel.shared.activeIndex = highlight.paragraphIndex
                        ShowArticleModel.shared.isShowArticle = true
                    },
                text = ">> 查看原文",
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 12.sp
            )

            //删除按钮
            IconButton(
                modifier = Modifier
                    .size(28.dp),
                onClick = {
                    toDeleteHighlight.value = highlight
                    showDeleteDialog.value = true
                },
            ) {
                // The red tint marks the only destructive action on the card. Pressing it sets
                // toDeleteHighlight before showDeleteDialog, so the dialog always has its target
                // when it first composes.
                Icon(
                    modifier = Modifier,
                    imageVector = Icons.Default.Delete,
                    tint = Color.Red,
                    contentDescription = null,
                )
            }

        }

    }
}

/**
 * Picks the layout from DeviceManager on every composition. A pad in landscape gets a staggered
 * grid driven by gridState; every other case gets a LazyColumn on listState. Both states are owned
 * by the caller, so scroll position and the bottom-detection collectors stay tied to the same
 * objects across recompositions.
 */
@Composable
private fun collectListView(
    manager: DeviceManager,
    gridState: LazyStaggeredGridState,
    model: NoteAndHighlightCollectViewModel,
    listState: LazyListState,
    toDeleteHighlight: MutableState<UserHighlight?>,
    showDeleteDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Column(
        modifier = modifier
            .background(Color.Gray.copy(alpha = 0.1f))
        ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        if (manager.isPad && manager.isLandscape) {
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                state = gridState,
                contentPadding = PaddingValues(12.dp),
                verticalItemSpacing = 10.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each highlight becomes its own grid item, in list order. This lets the staggered
                // grid give each card its own height instead of forcing each row to the tallest
                // card.
                model.highlights.forEach { highlight ->
                    item {
                        itemView(
                            toDeleteHighlight = toDeleteHighlight,
                            showDeleteDialog = showDeleteDialog,
                            highlight = highlight,
                        )
                    }
                }

                // The 80dp trailing spacer leaves room below the last card and is one extra item.
                // So the item count the scroll collectors see is the number of highlights plus
                // one; for example, 3 highlights give 4 items.
                item {
                    Spacer(Modifier.fillMaxWidth().height(80.dp))
                }
            }
        } else {
            // Mobile/Portrait Layout: LazyColumn
            LazyColumn(
                modifier = Modifier,
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {

                // Same card per highlight as in the grid branch, in the same order, followed by
                // the same trailing spacer.
                items(model.highlights) { highlight ->
                    itemView(
                        toDeleteHighlight = toDeleteHighlight,
                        showDeleteDialog = showDeleteDialog,
                        highlight = highlight,
                    )
                }

                item {
                    Spacer(Modifier.fillMaxWidth().height(80.dp))
                }

            }
        }

    }
}

/**
 * Stacks the top bar, a thin divider and the list on a white column that fills the screen.
 */
@Composable
private fun mainView(
    manager: DeviceManager,
    gridState: LazyStaggeredGridState,
    model: NoteAndHighlightCollectViewModel,
    listState: LazyListState,
    toDeleteHighlight: MutableState<UserHighlight?>,
    showDeleteDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {

    // A dedicated interaction source with indication null lets the outer clickable catch taps
    // without a ripple or press highlight spreading over the whole screen.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable( // 放在最外层，阻断点击穿透
                interactionSource = interactionSource,
                indication = null,
                onClick = {}
            )
        ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){

        topBarView()

        HorizontalDivider(
            modifier = Modifier,
            thickness = 1.dp,
            color = Color.Gray.copy(alpha = 0.3f)
        )

        collectListView(
            manager = manager,
            gridState = gridState,
            model = model,
            listState = listState,
            toDeleteHighlight = toDeleteHighlight,
            showDeleteDialog = showDeleteDialog,
        )

    }
}

/**
 * Composes only while showDeleteDialog is true. Confirming deletes the stored highlight,
 * identified by article id, paragraph index and start and end offsets, and then closes the dialog.
 * If toDeleteHighlight is null, confirming just closes it. Cancelling or tapping outside only
 * closes it. toDeleteHighlight is not cleared on close; the next delete tap overwrites it before
 * the dialog opens again.
 */
@Composable
private fun alertView(
    showDeleteDialog: MutableState<Boolean>,
    viewModel: NoteAndHighlightCollectViewModel,
    toDeleteHighlight: MutableState<UserHighlight?>,
    modifier: Modifier = Modifier
) {

    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("删除划线") },
            text = {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Text("是否确认删除这条记录。 \n\n此操作不可撤销。")
                }
            },
            modifier = modifier.width(350.dp),
            confirmButton = {
                TextButton(
                    onClick = {
                        toDeleteHighlight.value?.let { highlight ->
                            viewModel.deleteHighlight(
                                articleId = highlight.articleId,
                                paragraphIndex = highlight.paragraphIndex,
                                startOffset = highlight.startOffset,
                                endOffset = highlight.endOffset
                            )
                        }
                        showDeleteDialog.value = false
                    }
                ) {
                    Text(
                        text = "是",
                        color = Color.Red
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog.value = false }
                ) {
                    Text("否")
                }
            }
        )
    }
}

/**
 * 主视图
 */
@Composable
fun NoteAndHighlightCollectView(
    modifier: Modifier = Modifier,
) {

    // Both are shared singletons, so the loaded list and the device flags outlive this composable;
    // leaving the screen does not clear them.
    val deviceManager = DeviceManager.shared
    val viewModel = NoteAndHighlightCollectViewModel.shared

    // Scroll and dialog state are remembered here and handed down. This way the cards, the list
    // and the dialog all read and write the same instances.
    val listState = rememberLazyListState()
    val gridState = rememberLazyStaggeredGridState()
    val showDeleteDialog = remember { mutableStateOf(false) }
    val toDeleteHighlight = remember { mutableStateOf<UserHighlight?>(null) }

    // Keyed on Unit, so the refresh runs once each time this view enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshAndFetchHighlightCollect()
    }

    // 滚动事件：滚动到底部时加载更多
    if (deviceManager.isPad && deviceManager.isLandscape) {
        LaunchedEffect(gridState) {
            // totalItemsCount includes the trailing spacer item. So this fires once the spacer
            // comes into view, not only at the last highlight, and only while the view model is
            // ready to fetch.
            snapshotFlow { gridState.layoutInfo }.collect(StaggeredGridFetchCollector(viewModel))
        }
    } else {
        // If isPad or isLandscape changes, the branch switches. The old effect then leaves
        // composition and is cancelled, and a new collector starts on the other state.
        LaunchedEffect(listState) {
            // This uses the same bottom test as the grid branch, including the trailing spacer.
            snapshotFlow { listState.layoutInfo }.collect(LazyListFetchCollector(viewModel))
        }
    }

    // Keyed on isScrollInProgress, so the effect runs once on entry and again each time scrolling
    // starts or stops. Each run clears isShowNoteAndHighlightView on ViewStateModel.
    listState.isScrollInProgress.let {
        LaunchedEffect(it) {
            ViewStateModel.shared.isShowNoteAndHighlightView = false
        }
    }

    // Same rule for the grid state. Only the layout on screen actually scrolls, but both effects
    // still run once when the view enters composition.
    gridState.isScrollInProgress.let {
        LaunchedEffect(it) {
            ViewStateModel.shared.isShowNoteAndHighlightView = false
        }
    }

    // While this view is composed, the system back gesture closes it the same way as the top-bar
    // button.
    BackHandler {
        goBack()
    }

    Box(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ){

        // mainView fills the Box. alertView draws nothing unless the dialog flag is set, so the
        // list stays fully usable by default.
        mainView(
            manager = deviceManager,
            gridState = gridState,
            model = viewModel,
            listState = listState,
            toDeleteHighlight = toDeleteHighlight,
            showDeleteDialog = showDeleteDialog,
        )

        // 弹框
        alertView(
            showDeleteDialog = showDeleteDialog,
            viewModel = viewModel,
            toDeleteHighlight = toDeleteHighlight
        )
    }

}

/**
 * Marks DeviceManager as a preview and fills the shared view model with three sample highlights
 * before composing the real view. Because both are singletons, these values are what the view
 * reads.
 */
@Preview
@Composable
fun  NoteAndHighlightCollectViewPreview(
) {
    val manager = DeviceManager.shared
    manager.isPreview = true
    val viewModel = NoteAndHighlightCollectViewModel.shared

    // The samples cover a short note, a highlight with no note, and a long multi-paragraph note
    // that triggers the two-line ellipsis. Their colour names YELLOW, BLUE and PINK each resolve
    // through HighlightColor.fromName to a different tint.
    viewModel.highlights = mutableListOf(
        UserHighlight(
            articleId = 102320,
            paragraphIndex = 0,
            startOffset = 1,
            endOffset = 4,
            highlightedText = "it's a short test",
            markType = "SOLID",
            markColor = "YELLOW",
            noteContent = "一个比较短的测试",
            updatedAt = "2025-12-08T14:00:30Z",
        ),
        UserHighlight(
            articleId = 102320,
            paragraphIndex = 0,
            startOffset = 21,
            endOffset = 38,
            highlightedText = "it's a short test without note, only higlight exists",
            markType = "SOLID",
            markColor = "BLUE",
            noteContent = "",
            updatedAt = "2025-12-21T14:00:30Z",
        ),
        UserHighlight(
            articleId = 102320,
            paragraphIndex = 3,
            startOffset = 1,
            endOffset = 4,
            highlightedText = "it's a very long test, and it also has a really long note, need more than two lines",
            markType = "SOLID",
            markColor = "PINK",
            noteContent = "这是一个非常长的测试，笔记也非常非常长，尽量能够超出两行，这样之后可以测试截断等功能是否有效\n\n而且还有多段",
            updatedAt = "2025-12-31T14:00:30Z",
        )
    )
    
    NoteAndHighlightCollectView()
}
