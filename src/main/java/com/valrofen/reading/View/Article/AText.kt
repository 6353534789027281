/*
 * Renders one article paragraph as a read-only, selectable text field with word taps, drawn
 * underlines, an audio icon, a selection menu and an optional blurred translation. AText builds
 * the annotated string in stages, holds all shared state and passes it down through mainView,
 * contentView and the decoration box. One effect places and then shows the menu after a selection
 * has held for 400 ms; another places the audio icon once a layout and a width exist. Tap hit
 * testing, underline drawing and icon placement all read the layout that the field reports.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.valrofen.reading.Dal.Article.ArticleSettingModel
import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight
import com.valrofen.reading.Dal.SentenceAnalysis.MainClause
import com.valrofen.reading.Dal.SentenceAnalysis.ModifierOrClause
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysis
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisWithIndexRange
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceSplitPart
import com.valrofen.reading.Dal.SentenceAnalysis.Summary
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Util.createAnnotatedStringWithNoteAndHighlight
import com.valrofen.reading.Util.drawUnderlines
import com.valrofen.reading.Util.getAnnotatedText
import com.valrofen.reading.Util.splitTextIntoWords
import com.valrofen.reading.ui.theme.orange
import kotlinx.coroutines.delay

/**
 * Parameters fall into three groups: the text and its highlighting inputs, flags that decide which
 * extras appear, and callbacks that report word taps, audio taps and menu actions as character
 * offsets into text. isAnySelection belongs to the caller and is rewritten here on every selection
 * change; it also decides whether a tap picks a word. The ranges in sentenceAnalysisList are
 * offsets into text and serve two purposes: they snap new selections and they decide whether the
 * Analysis button appears.
 */
@Composable
fun AText(
    modifier: Modifier = Modifier,
    text: String,
    highlightedWord: String,
    highlightedIndexes: SnapshotStateList<Int>?,
    style: TextStyle,
    translate: String,
    translateFontSize: Int,
    hasTranslate: Boolean,
    showTranslate: Boolean = true,
    onClickWord: (String, Int) -> Unit,
    hasParagraphPhrases: Boolean,
    onClickParagraphPhrases: () -> Unit,
    hasAudio: Boolean,
    isHighlighted: Boolean, // If true, highlight the whole paragraph text.
    onClickAudio: () -> Unit,
    sentenceAnalysisList: List<SentenceAnalysisWithIndexRange>, // Sentence analysis of the paragraph.
    onClickSentenceAnalysis: (Int, Int) -> Unit,
    userHighlights: SnapshotStateList<UserHighlight>?, // User highlights.
    onClickNoteAndHighlight: (Int, Int) -> Unit,
    focusManager: FocusManager,
    isAnySelection: MutableState<Boolean>,
) {
    // Word splitting is redone only when the paragraph text changes.
    val splitIndexPairs = remember(text) {
        // Produces the word segments passed to getAnnotatedText; keying on text alone keeps a long
        // paragraph from being re-split on every recomposition.
        splitTextIntoWords(text)
    }

    // The snapshot lists are converted with toList() for the keys because a mutated
    // SnapshotStateList is still the same object. A plain copy compares by content, so edits to
    // the indexes or highlights rebuild the string. The same applies to the userHighlights key
    // below.
    val annotatedString = remember(splitIndexPairs, highlightedWord, highlightedIndexes?.toList()) {
        getAnnotatedText(splitIndexPairs, highlightedWord, highlightedIndexes)
    }

    // Apply user highlights to the annotated string
    val annotatedStringWithHighlights = remember(annotatedString, userHighlights?.toList()) {
        // The toList() key compares by content and order, so reordering the highlight list also
        // rebuilds the string.
        createAnnotatedStringWithNoteAndHighlight(annotatedString, userHighlights)
    }

    // Keyed on the final annotated string, so any change to text, word highlight or user
    // highlights replaces the value and drops the current selection.
    val textFieldValue = remember(annotatedStringWithHighlights) {
        // The whole TextFieldValue is held as state so that onValueChange can store selections;
        // the text itself never changes because the field is read-only.
        mutableStateOf( TextFieldValue(annotatedStringWithHighlights) )
    }

    // Set by checkSentenceAnalysisExist after the menu delay and read by the menu to show or hide
    // the Analysis button. It starts false, so the button stays hidden until the first settled
    // selection.
    val hasSentenceAnalysis = remember {
        mutableStateOf( false )
    }

    // Starts blurred. One tap on the translation clears it, and nothing here sets it back to true
    // while this AText stays in composition.
    val isTranslationBlurred = remember {
        mutableStateOf(true)
    }

    // Store the layout result for hit testing
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    // Parent container width
    val containerWidth = remember { mutableIntStateOf(0) }

    // Space between the content and the translation
    val spaceBetweenContentAndTranslate: MutableState<Dp> = remember { mutableStateOf(0.dp) }

    // Offset of the VolumeUp icon in orange
    val inlineIconOffset = remember { mutableStateOf<Offset?>(null) }

    // A boolean state to decide whether the menu should be shown
    val isShowMenu = remember { mutableStateOf(false) }

    // Anchor bounds of the selection menu
    val menuAnchorBounds = remember { mutableStateOf(IntRect.Zero) }

    // Read from the shared model on each composition. It is not a Compose state, so a change there
    // is seen only on the next recomposition.
    val articleSetting = ArticleSettingModel.shared
    // Converts sp and dp sizes to pixels for icon placement, so the fit thresholds below change
    // with screen density and font scale.
    val density = LocalDensity.current

    // Width of the audio icon and the horizontal space it needs after the text
    val iconWidth = with(density) { style.fontSize.toDp() } + 2.dp
    // With a 14sp font at font scale 1, iconWidth is 16dp and the needed space is 26dp. At density
    // 2 that is 52px.
    val iconSpaceNeedPx = with(density) { (10.dp + iconWidth).toPx() }

    // Empty text toolbar to hide the toolbar
    val emptyToolbar = remember {
        // Status Hidden and a no-op showMenu keep the system floating toolbar from appearing on
        // selection. The custom Popup menu in the decoration box replaces it. It is remembered so
        // the same instance is provided on every recomposition.
        object : TextToolbar {
            override val status: TextToolbarStatus = TextToolbarStatus.Hidden

            override fun hide() { }

            override fun showMenu(
                rect: Rect,
                onCopyRequested: (() -> Unit)?,
                onPasteRequested: (() -> Unit)?,
                onCutRequested: (() -> Unit)?,
                onSelectAllRequested: (() -> Unit)?
            ) { }
        }
    }

    val view = LocalView.current
    // The clipboard provided by the composition, handed down so the menu's Copy button can write
    // to it.
    val clipboardManager = LocalClipboardManager.current

    // Keyed on the selection, so every selection change cancels the running effect and starts a
    // new one. The menu is hidden at once and only reappears after the selection has stayed
    // unchanged for the 400 ms delay below. isAnySelection is updated before the collapsed check,
    // so clearing a selection also reports false to the parent.
    LaunchedEffect(textFieldValue.value.selection) {
        // Read from the state inside the effect; it holds the same selection the effect was keyed
        // on.
        val selection = textFieldValue.value.selection

        isAnySelection.value = !selection.collapsed
        isShowMenu.value = false

        if (selection.collapsed) { // no selection made
            return@LaunchedEffect
        }

        // Get anchor rect and set it if it's successful.
        layoutResult.value?.let {
            // Runs only once a layout exists; before that, the menu keeps its previous anchor. The
            // cursor rects are taken at the ordered ends of the selection, so a backward drag
            // gives the same anchor as a forward one.
            val startRect = it.getCursorRect(selection.min)
            val endRect = it.getCursorRect(selection.max)
            // The menu x position is the midpoint of the selection on one line. For example, a
            // start left of 40 and an end right of 120 give 80. When the selection spans lines, it
            // is the midpoint between the start and the full layout width; a start of 100 with
            // width 600 gives 350. The anchor has zero width and takes the top and bottom of the
            // start line.
            val averageLeft = if (it.getLineForOffset(selection.min) == it.getLineForOffset(selection.max)) {
                (startRect.left + endRect.right) / 2
            } else { // If the selection is multiple lines.
                (startRect.left + it.size.width) / 2
            }.toInt()
            menuAnchorBounds.value = IntRect(
                averageLeft,
                startRect.top.toInt(),
                averageLeft,
                startRect.bottom.toInt()
            )
        }

        // Wait a while and refresh the menu when the text fields's selection was changed.
        delay(400)
        // A selection change during the delay cancels the effect before this point, so the
        // Analysis flag and the menu are set only for a selection that has settled.
        checkSentenceAnalysisExist(
            sentenceAnalysisList,
            textFieldValue,
            hasSentenceAnalysis
        )
        isShowMenu.value = true
    }

    // Runs again whenever a new layout arrives or the measured width changes. It is skipped while
    // the width is still 0 before the first measure, and when there is no audio.
    LaunchedEffect(layoutResult.value, containerWidth.intValue) {
        layoutResult.value?.let {
            if (containerWidth.intValue > 0 && hasAudio) {

                // Writes both the icon offset and the extra spacing that the Column below adds
                // between the paragraph and the translation.
                getInlineIconOffset(
                    density,
                    iconSpaceNeedPx,
                    iconWidth,
                    textFieldValue,
                    style,
                    inlineIconOffset,
                    spaceBetweenContentAndTranslate,
                    it,
                    containerWidth.intValue
                )
            }
        }
    }
    // Compose UI Section
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp + spaceBetweenContentAndTranslate.value)
    ) {
        // mainView adds only the optional paragraph tint; the field, the decoration box and the
        // menu are built in contentView.
        mainView(
            isHighlighted,
            emptyToolbar,
            style,
            textFieldValue,
            sentenceAnalysisList,
            layoutResult,
            containerWidth,
            focusManager,
            hasParagraphPhrases,
            onClickParagraphPhrases,
            onClickSentenceAnalysis,
            onClickNoteAndHighlight,
            clipboardManager,
            annotatedStringWithHighlights,
            isAnySelection,
            onClickWord,
            inlineIconOffset,
            iconWidth,
            onClickAudio,
            isShowMenu,
            menuAnchorBounds,
            hasSentenceAnalysis
        )
        if (hasTranslate && showTranslate) {
            // isTranslationBlurred is remembered in AText, not inside this branch, so a revealed
            // translation stays revealed when showTranslate turns off and on again.
            translationTextView(
                translateFontSize,
                articleSetting,
                isTranslationBlurred,
                translate
            )
        }
    }
}

/**
 * Called only from the selection effect after its delay. It reads the selection from the field
 * state instead of taking it as a parameter.
 */
private fun checkSentenceAnalysisExist(
    sentenceAnalysisList: List<SentenceAnalysisWithIndexRange>,
    textFieldValue: MutableState<TextFieldValue>,
    hasSentenceAnalysis: MutableState<Boolean>
) {
    val selection = textFieldValue.value.selection
    // Both ranges are treated as half-open, so they must truly overlap. A selection of 10..20
    // overlaps analysis [0,15). A selection ending at 15 does not overlap [15,30).
    hasSentenceAnalysis.value = sentenceAnalysisList.any { selection.min < it.end && selection.max > it.start }
}

/**
 * Called from the menu's Copy button. It reads the current selection from the shared field state,
 * so it copies what is selected when tapped.
 */
fun copySelectedText(
    clipboardManager: ClipboardManager,
    textFieldValue: MutableState<TextFieldValue>
) {
    // Copy selected text to the clipboard
    val selectedText = textFieldValue.value.getSelectedText().text

    // An empty selection leaves the clipboard untouched. Only the plain characters are copied,
    // without the annotations.
    if (selectedText.isNotEmpty()) {
        val annotatedString = AnnotatedString(selectedText)

        // Set the text in the clipboard
        clipboardManager.setText(annotatedString)
    }
}

/**
 * Called by interactionView only while nothing is selected.
 */
private fun onTapInteraction(
    layoutResult: MutableState<TextLayoutResult?>,
    annotatedString: AnnotatedString,
    onClickWord: (String, Int) -> Unit,
    pos: Offset,
) {
    // With no layout yet, a tap does nothing. The annotation item is read as "word,index", so
    // "apple,3" calls onClickWord("apple", 3). A missing word becomes "" and a missing or
    // non-numeric index becomes 0.
    val offset = layoutResult.value?.getOffsetForPosition(pos)
    offset?.let {
        // Passing start and end equal to the offset returns the annotations that cover that single
        // character offset.
        annotatedString.getStringAnnotations(
            tag = "WORD",
            start = offset,
            end = offset
        ).firstOrNull()?.let { annotation ->
            val parts = annotation.item.split(",")
            val word = parts.getOrNull(0) ?: ""
            val wordIndex = parts.getOrNull(1)?.toIntOrNull() ?: 0
            onClickWord(word, wordIndex)
        }
    }
}

/**
 * Called from AText's layout effect only when the width is positive and the paragraph has audio.
 * It decides whether the icon fits after the last character or must drop below the text.
 */
private fun getInlineIconOffset(
    density: Density,
    iconSpaceNeedPx: Float,
    iconWidth: Dp,
    textFieldValue: MutableState<TextFieldValue>,
    style: TextStyle,
    inlineIconOffset: MutableState<Offset?>,
    spaceBetweenContentAndTranslate: MutableState<Dp>,
    layoutResult: TextLayoutResult,
    containerWidth: Int
) {
    // Get the bounding box of the last character
    val lastCharPosition = textFieldValue.value.text.lastIndex
    // Empty text has lastIndex -1, so nothing is computed here. The icon offset keeps its previous
    // value, or stays null and no icon is shown.
    if (lastCharPosition >= 0) {
        // For example, with a container 360px wide, iconSpaceNeedPx of 52 and the last character
        // ending at 300, the room is 60, which exceeds 52, so the icon goes inline at x 300.
        // Ending at 320 leaves 40, so it moves below the text.
        val lastCharBoundingBox = layoutResult.getBoundingBox(lastCharPosition)

        // Check the line of the last character
        val lineIndex = layoutResult.getLineForOffset(lastCharPosition)
        // h is the font size in pixels, not the line height, which the field sets to 1.8 times the
        // font size. The icon therefore sits half a font size below the top of the last line.
        val h = with(density) { style.fontSize.toPx() }

        // The icon stays on the last line only if the room right of the last character exceeds
        // iconSpaceNeedPx. Otherwise it moves below the text at x 0. The column spacing then grows
        // by iconWidth so the translation does not cover it.
        if (containerWidth - lastCharBoundingBox.right > iconSpaceNeedPx) {
            // Position icon right after the last character
            val centeredYOffset = if (lineIndex > 0) {
                // For multi-line, align with the middle of the last line
                lastCharBoundingBox.top + h / 2
            } else {
                // For single line, keep it at the top
                0f
            }
            // On the first line the icon sits at y 0. On later lines it sits at the last line's
            // top plus half the font size in pixels.
            inlineIconOffset.value = Offset(lastCharBoundingBox.right, centeredYOffset)
            // Resetting to 0 removes extra spacing left from an earlier wrapped placement, for
            // example after the container grows.
            spaceBetweenContentAndTranslate.value = 0.dp
        } else {
            // The extra 5 is in raw pixels, not dp, so the gap below the text shrinks on denser
            // screens.
            inlineIconOffset.value = Offset(0f, lastCharBoundingBox.bottom + 5)
            // The icon is drawn square at iconWidth, so adding that width to the spacing reserves
            // exactly its height.
            spaceBetweenContentAndTranslate.value = iconWidth
        }
    }
}

/**
 * Hosts the read-only BasicTextField with the no-op toolbar provided. Selection works, but the
 * system menu stays hidden, and everything around the text comes from contentViewDecorationBox.
 */
@Composable
private fun contentView(
    toolbar: TextToolbar,
    style: TextStyle,
    textFieldValue: MutableState<TextFieldValue>,
    sentenceAnalysisList: List<SentenceAnalysisWithIndexRange>,
    layoutResult: MutableState<TextLayoutResult?>,
    containerWidth: MutableIntState,
    focusManager: FocusManager,
    hasParagraphPhrases: Boolean,
    onClickParagraphPhrases: () -> Unit,
    onClickSentenceAnalysis: (Int, Int) -> Unit,
    onClickNoteAndHighlight: (Int, Int) -> Unit,
    clipboardManager: ClipboardManager,
    annotatedString: AnnotatedString,
    isAnySelection: MutableState<Boolean>,
    onClickWord: (String, Int) -> Unit,
    inlineIconOffset: MutableState<Offset?>,
    iconWidth: Dp,
    onClickAudio: () -> Unit,
    isShowMenu: MutableState<Boolean>,
    menuAnchorBounds: MutableState<IntRect>,
    hasSentenceAnalysis: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Override text toolbar to hide the system selection menu
    CompositionLocalProvider(LocalTextToolbar provides toolbar) {
        // readOnly blocks edits, but onValueChange still receives selection changes, and that is
        // how the stored value tracks the selection.
        BasicTextField(
            value = textFieldValue.value,
            onValueChange = { newValue ->
                // Check selection if it contain sentence analysis.
                // Make it sentence based.
                val selection = textFieldValue.value.selection
                val newSelection = newValue.selection
                if (selection.collapsed && !newSelection.collapsed) { // no selection -> make a selection
                    // A new selection starting from no selection snaps to the first sentence
                    // analysis range whose half-open range [start, end) contains the selection
                    // start. Later changes to an existing selection are taken as they come. For
                    // example, a long press at offset 12 with ranges [0,15) and [30,105) selects
                    // 0..15.
                    val targetOffset = newSelection.start
                    // Compares against the stored selection, so only a change from collapsed to
                    // non-collapsed snaps. When no range contains the start, the code falls
                    // through and keeps the raw selection.
                    sentenceAnalysisList.firstOrNull { targetOffset in it.start ..< it.end }?.let {
                        // The snapped bounds are clamped to the text length, so a range that runs
                        // past the end of the paragraph still gives a valid selection.
                        textFieldValue.value = newValue.copy(
                            selection = TextRange(
                                start = it.start.coerceIn(0, textFieldValue.value.text.length),
                                end = it.end.coerceIn(0, textFieldValue.value.text.length)
                            )
                        )
                        // Returning here keeps the snapped range. Falling through would overwrite
                        // it with the raw selection from newValue.
                        return@BasicTextField
                    }
                }
                // Have selection already, then update the textFieldValue
                textFieldValue.value = newValue

            }, // Allow selection changes
            readOnly = true, // Disable editing
            textStyle = style.copy(
                color = Color.Unspecified,
                lineHeight = style.fontSize * 1.8,
            ),
            onTextLayout = { result ->
                layoutResult.value = result
            }, // Store layout result
            decorationBox = contentViewDecorationBox(
                modifier = modifier,
                containerWidth = containerWidth,
                focusManager = focusManager,
                hasParagraphPhrases = hasParagraphPhrases,
                onClickParagraphPhrases = onClickParagraphPhrases,
                onClickSentenceAnalysis = onClickSentenceAnalysis,
                textFieldValue = textFieldValue,
                onClickNoteAndHighlight = onClickNoteAndHighlight,
                clipboardManager = clipboardManager,
                annotatedString = annotatedString,
                layoutResult = layoutResult,
                isAnySelection = isAnySelection,
                onClickWord = onClickWord,
                inlineIconOffset = inlineIconOffset,
                iconWidth = iconWidth,
                onClickAudio = onClickAudio,
                isShowMenu = isShowMenu,
                menuAnchorBounds = menuAnchorBounds,
                hasSentenceAnalysis = hasSentenceAnalysis
            )
        )
    }
}

// Decoration of the text field: measures the container, draws notes and highlights,
// handles word taps and shows the audio icon and the selection menu.
private fun contentViewDecorationBox(
    modifier: Modifier,
    containerWidth: MutableIntState,
    focusManager: FocusManager,
    hasParagraphPhrases: Boolean,
    onClickParagraphPhrases: () -> Unit,
    onClickSentenceAnalysis: (Int, Int) -> Unit,
    textFieldValue: MutableState<TextFieldValue>,
    onClickNoteAndHighlight: (Int, Int) -> Unit,
    clipboardManager: ClipboardManager,
    annotatedString: AnnotatedString,
    layoutResult: MutableState<TextLayoutResult?>,
    isAnySelection: MutableState<Boolean>,
    onClickWord: (String, Int) -> Unit,
    inlineIconOffset: MutableState<Offset?>,
    iconWidth: Dp,
    onClickAudio: () -> Unit,
    isShowMenu: MutableState<Boolean>,
    menuAnchorBounds: MutableState<IntRect>,
    hasSentenceAnalysis: MutableState<Boolean>,
): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged { containerWidth.intValue = it.width }
    ) {
        // Children are drawn in order. Underlines come first, beneath the text. The audio icon and
        // the menu come after the text field, so they are drawn above it.
        noteAndHighlightRenderView(
            annotatedString,
            layoutResult,
            Modifier.matchParentSize()
        )
        // The pointerInput key is the annotated string, so the tap handler restarts with the new
        // annotations whenever the text or highlights change.
        interactionView(
            annotatedString,
            isAnySelection,
            focusManager,
            onClickWord,
            layoutResult,
            Modifier.matchParentSize()
        )
        // Drawn after the underline layer, so the underlines render beneath the glyphs.
        innerTextField()
        // No icon is shown until getInlineIconOffset has set an offset, which needs audio, a
        // layout and a measured width.
        inlineIconOffset.value?.let { offset ->
            inlineIconView(
                size = iconWidth,
                onClick = onClickAudio,
                offset = offset
            )
        }
        // Visible only after the selection has held for 400 ms; any further change hides it again
        // through the selection effect.
        if (isShowMenu.value) {
            val anchor = menuAnchorBounds.value
            // Only the anchor's left and top are used, as an offset from the top-left of the Box
            // that holds the Popup; its zero-width right edge and its bottom are ignored here.
            Popup(offset = IntOffset(anchor.left, anchor.top)) {
                Row {
                    // Copy only writes to the clipboard, so the selection and the menu stay as
                    // they are.
                    TextButton(onClick = { copySelectedText(clipboardManager, textFieldValue) }) {
                        Text("Copy")
                    }
                    // Using min and max passes the range in ascending order whatever direction the
                    // selection was dragged.
                    TextButton(onClick = {
                        val selection = textFieldValue.value.selection
                        onClickNoteAndHighlight(selection.min, selection.max)
                    }) {
                        Text("Note")
                    }
                    // This flag is set only after the 400 ms delay, together with the menu
                    // becoming visible, so it always matches the selection the menu is shown for.
                    if (hasSentenceAnalysis.value) {
                        TextButton(onClick = {
                            val selection = textFieldValue.value.selection
                            onClickSentenceAnalysis(selection.min, selection.max)
                        }) {
                            Text("Analysis")
                        }
                    }
                    // Shown for any selection when the paragraph has phrases; this callback
                    // receives no offsets.
                    if (hasParagraphPhrases) {
                        TextButton(onClick = onClickParagraphPhrases) {
                            Text("Phrases")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps contentView in a full-width Box whose only addition is the optional paragraph tint.
 */
@Composable
private fun mainView(
    isHighlighted: Boolean, // If true, highlight the whole paragraph text.
    toolbar: TextToolbar,
    style: TextStyle,
    textFieldValue: MutableState<TextFieldValue>,
    sentenceAnalysisList: List<SentenceAnalysisWithIndexRange>, // Sentence analysis of the paragraph.
    layoutResult: MutableState<TextLayoutResult?>,
    containerWidth: MutableIntState,
    focusManager: FocusManager,
    hasParagraphPhrases: Boolean,
    onClickParagraphPhrases: () -> Unit,
    onClickSentenceAnalysis: (Int, Int) -> Unit,
    onClickNoteAndHighlight: (Int, Int) -> Unit,
    clipboardManager: ClipboardManager,
    annotatedString: AnnotatedString,
    isAnySelection: MutableState<Boolean>,
    onClickWord: (String, Int) -> Unit,
    inlineIconOffset: MutableState<Offset?>,
    iconWidth: Dp,
    onClickAudio: () -> Unit,
    isShowMenu: MutableState<Boolean>,
    menuAnchorBounds: MutableState<IntRect>,
    hasSentenceAnalysis: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // The whole paragraph gets a light orange background at 8% alpha when isHighlighted is true.
    val backgroundModifier = if(isHighlighted) {
        Modifier
            .background(
                color = orange.copy(alpha = 0.08f),
                shape = RoundedCornerShape(10.dp)
            )
    } else {
        // An empty Modifier adds nothing, so a paragraph that is not highlighted gets no
        // background or rounding.
        Modifier
    }

    // The tint is appended after fillMaxWidth, so the background spans the full width of the
    // paragraph.
    Box(
        modifier = modifier.fillMaxWidth().then(backgroundModifier),
        contentAlignment = Alignment.TopStart
    ) {
        contentView(
            toolbar = toolbar,
            style = style,
            textFieldValue = textFieldValue,
            sentenceAnalysisList = sentenceAnalysisList,
            layoutResult = layoutResult,
            containerWidth = containerWidth,
            focusManager = focusManager,
            hasParagraphPhrases = hasParagraphPhrases,
            onClickParagraphPhrases = onClickParagraphPhrases,
            onClickSentenceAnalysis = onClickSentenceAnalysis,
            hasSentenceAnalysis = hasSentenceAnalysis,
            onClickNoteAndHighlight = onClickNoteAndHighlight,
            clipboardManager = clipboardManager,
            annotatedString = annotatedString,
            isAnySelection = isAnySelection,
            onClickWord = onClickWord,
            inlineIconOffset = inlineIconOffset,
            iconWidth = iconWidth,
            onClickAudio = onClickAudio,
            isShowMenu = isShowMenu,
            menuAnchorBounds = menuAnchorBounds
        )
    }
}


/**
 * Renders the translation below the paragraph. It is blurred while both the local flag and the
 * shared cover setting are true.
 */
@Composable
private fun translationTextView(
    translateSize: Int,
    articleSetting: ArticleSettingModel,
    isTranslationBlurred: MutableState<Boolean>,
    translate: String,
    style: TextStyle? = null,
    modifier: Modifier = Modifier,
) {
    // A passed style replaces the default entirely, so translateSize has no effect when style is
    // given.
    val translationTextStyle = style ?: TextStyle(
        color = Color(color = 0xFF1B4242),
        fontSize = translateSize.sp
    )

    // Line height is 1.8 times the font size, matching the paragraph field; a 14sp translation
    // gets 25.2sp lines.
    val translateLineHeightSp = translationTextStyle.fontSize * 1.8
    // Blurred modifier, tap to reveal the translation
    val translationTextModifier = if( isTranslationBlurred.value && articleSetting.isTranslationCovered) {
        // Blur and the click handler are applied together, so the text responds to taps only while
        // blurred; a null indication means no ripple.
        Modifier
            .blur(
                radius = 8.dp,
                edgeTreatment = BlurredEdgeTreatment(RoundedCornerShape(8.dp)),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Only the local flag changes and the shared cover setting stays on, so other
                // paragraphs' translations remain blurred.
                isTranslationBlurred.value = false
            }
    } else {
        Modifier
    }

    // Text
    Text(
        modifier = modifier.then( translationTextModifier ),
        text = translate,
        lineHeight = translateLineHeightSp,
        style = translationTextStyle
    )
}

/**
 * Draws the orange speaker icon as a square of the given size, moved by an offset given in pixels.
 */
@Composable
fun inlineIconView(
    size: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    offset: Offset,
) {
    // The horizontal padding is applied before the offset, so the icon lands 5dp right of the
    // computed x.
    Box(
        modifier = modifier
            .padding(horizontal = 5.dp)
            .offset {
                // Fractional pixels are truncated toward zero, so 300.7 becomes 300.
                IntOffset(
                    offset.x.toInt(),
                    offset.y.toInt()
                )
            }
            .size(size)
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            tint = orange
        )
    }
}

/**
 * An empty Box, sized by the caller, that draws nothing and only listens for taps.
 */
@Composable
fun interactionView(
    annotatedString: AnnotatedString,
    isAnySelection: MutableState<Boolean>,
    focusManager: FocusManager,
    onClickWord: (String, Int) -> Unit,
    layoutResult: MutableState<TextLayoutResult?>,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .pointerInput(annotatedString) {
                // A tap while a selection exists only clears focus instead of picking a word. Long
                // press does nothing in this layer.
                detectTapGestures(
                    onLongPress = { },
                    onTap = { pos ->
                        if (isAnySelection.value) {
                            // Clear focus from the BasicTextField
                            focusManager.clearFocus()
                        } else { // Otherwise, calculate the offset and check for annotations
                            onTapInteraction(
                                layoutResult,
                                annotatedString,
                                onClickWord,
                                pos
                            )
                        }
                    }
                )
            }
    ) { }
}

/**
 * Draws underlines on an empty Box the size of the text by passing the annotated string, the
 * latest layout and NoteHighlightColorLookup to drawUnderlines. It reads layoutResult during
 * composition, so every new layout recomposes it.
 */
@Composable
fun noteAndHighlightRenderView(
    annotatedString: AnnotatedString,
    layoutResult: MutableState<TextLayoutResult?>,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.then(
        Modifier.drawUnderlines(annotatedString,
            layoutResult.value,
            getColor = NoteHighlightColorLookup
            )
    )) {}
}

/**
 * Feeds AText fixed sample data. The state lists are built without remember, so they are recreated
 * on every preview recomposition.
 */
@Composable
@Preview(showSystemUi = true)
fun ATextPreview(
) {
    // These writes change the shared DeviceManager for the preview process. Covering translations
    // makes the blurred translation visible in the preview.
    DeviceManager.shared.isPreview = true
    DeviceManager.shared.userDefaultManager.isTranslationCovered = true
    // The text is 73 characters long. A selection snapping to the analysis range ending at 105 is
    // clamped to 73, and the second highlight, ending at 500, also runs past the text.
    val text = "This is a long test, a really long test that can not fill, very very long"

    // One analysis object is reused for both ranges, so either snapped selection shows the same
    // analysis.
    val sentenceAnalysis = SentenceAnalysis(
        mainClauses = listOf(
            MainClause(
                trunk = "The site connects clients to professionals",
                subject = "The site",
                predicate = "connects",
                `object` = "clients to professionals"
            )
        ),
        modifiersAndClauses = listOf(
            ModifierOrClause(
                pattern = "定语从句",
                content = "who manage most of the design process online",
                function = "修饰“professionals”，说明这些专业人士的工作方式。"
            ),
            ModifierOrClause(
                pattern = "方式状语",
                content = "using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products",
                function = "修饰定语从句或整个主句，说明专业人士如何在线管理设计过程。"
            )
        ),
        sentenceSplit = listOf(
            SentenceSplitPart(
                text = "The site",
                type = "主语",
                typeNumber = 1
            ),
            SentenceSplitPart(
                text = "connects",
                type = "谓语",
                typeNumber = 2
            ),
            SentenceSplitPart(
                text = "clients to professionals",
                type = "宾语",
                typeNumber = 3
            ),
            SentenceSplitPart(
                text = "who manage most of the design process online,",
                type = "定语从句",
                typeNumber = 4
            ),
            SentenceSplitPart(
                text = "using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products.",
                type = "方式状语",
                typeNumber = 4
            )
        ),
        translate = "该网站将客户与专业人士连接起来，这些专业人士在线管理大部分设计过程，使用Havenly的网站来主持视频咨询和聊天、交换测量数据和情绪板，或分享新的平面图和产品链接。",
        summary = Summary(
            sentencePattern = "主句 + 定语从句 + 方式状语(含长并列结构)",
            hardPoint = "核心难点在于理解方式状语 using... 的修饰对象和并列结构。它修饰定语从句中的 manage，说明专业人士如何在线工作；并列结构 to host..., exchange..., or share... 描述了使用网站的具体方式，需注意逻辑层次。"
        )
    )

    // Sample sentence analysis
    val sentenceAnalysisList = listOf(
        SentenceAnalysisWithIndexRange(
            listOf(0, 15),
            sentenceAnalysis
        ),
        SentenceAnalysisWithIndexRange(
            listOf(30, 105),
            sentenceAnalysis

        )
    )

    // Sample user highlights
    val userHighlights = listOf(
        UserHighlight(1000001, 1, 3, 10, "", "SOLID", "YELLOW", "", ""),
        UserHighlight(1000001, 1, 30, 500, "", "SOLID", "BLUE", "", "")
    )

    // Named arguments make order irrelevant here. isAnySelection is remembered so the selection
    // flag survives preview recomposition.
    AText(
        text = text,
        highlightedWord = "text",
        highlightedIndexes = listOf(7, 8).toMutableStateList(),
        style = TextStyle(
            fontSize = 14.sp
        ),
        translate = "这是一个很长的测试，非常长一行放不下",
        translateFontSize = 14,
        hasTranslate = true,
        showTranslate = true,
        onClickWord = { _, _ -> },
        hasParagraphPhrases = true,
        onClickParagraphPhrases = {},
        hasAudio = true,
        isHighlighted = true,
        onClickAudio = {},
        sentenceAnalysisList = sentenceAnalysisList,
        onClickSentenceAnalysis = {_, _ -> },
        userHighlights = userHighlights.toMutableStateList(),
        onClickNoteAndHighlight = { _, _ -> },
        focusManager = LocalFocusManager.current,
        isAnySelection = remember { mutableStateOf(false) }
    )
}
