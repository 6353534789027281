/*
 * Lays out an article's text as stacked layers in one Box: highlight drawing at the bottom, the
 * inner text field above it, a click-intercepting layer over both, then an optional inline audio
 * icon and selection popup. All state arrives through the constructor as caller-owned holders, and
 * this layout writes back only the container width.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; each MutableState is read during composition, so a change made by
 * other code recomposes this layout.
 */
class ATextContentLayout(
    private val modifier: Modifier,
    private val containerWidth: MutableIntState,
    private val focusManager: FocusManager,
    private val hasParagraphPhrases: Boolean,
    private val onClickParagraphPhrases: () -> Unit,
    private val onClickSentenceAnalysis: (Int, Int) -> Unit,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val onClickNoteAndHighlight: (Int, Int) -> Unit,
    private val clipboardManager: ClipboardManager,
    private val annotatedString: AnnotatedString,
    private val layoutResult: MutableState<TextLayoutResult?>,
    private val isAnySelection: MutableState<Boolean>,
    private val onClickWord: (word: String, wordIndex: Int) -> Unit,
    private val inlineIconOffset: MutableState<Offset?>,
    private val iconWidth: Float,
    private val onClickAudio: () -> Unit,
    private val isShowMenu: MutableState<Boolean>,
    private val menuAnchorBounds: MutableState<IntRect?>,
    private val hasSentenceAnalysis: MutableState<Boolean>,
) {
    /**
     * Takes the composable that draws the real text field and places it between the drawing layer
     * and the interaction layer.
     */
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // Later children draw over earlier ones, so the interaction layer gets taps before the
        // text field does. The width is rewritten on each layout pass: a box 1080 pixels wide sets
        // containerWidth to 1080.
        Box(
            modifier.onGloballyPositioned { coords ->
                containerWidth.intValue = coords.size.width
            }.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // highlight/underline + underline idle 态也能画
            noteAndHighlightRenderView(annotatedString, layoutResult, Modifier.matchParentSize())

            // 底层仍是“原本的输入框”
            innerTextField()

            // 上层：拦截点击把 word 抛出去
            interactionView(
                annotatedString, isAnySelection, focusManager,
                onClickWord = onClickWord,
                layoutResult,
                modifier = Modifier.matchParentSize(),
            )

            // The icon is shown only while an offset is set, and iconWidth is treated as dp.
            inlineIconOffset.value?.let {
                inlineIconView(iconWidth.dp, onClickAudio, offset = it)
            }

            if (isShowMenu.value) {
                val rect = menuAnchorBounds.value
                // A null anchor falls back to IntRect.Zero, so the popup still shows at the
                // origin. The selection is read when clicked, and min and max come in ascending
                // order: a backwards selection from 12 to 5 passes (5, 12).
                OnSelectionPopupView(
                    selectionRect = rect ?: IntRect.Zero,
                    afterClick = { focusManager.clearFocus() },
                    hasParagraphPhrases = hasParagraphPhrases,
                    onClickParagraphPhrases = onClickParagraphPhrases,
                    hasSentenceAnalysis = hasSentenceAnalysis.value,
                    onClickSentenceAnalysis = {
                        onClickSentenceAnalysis(textFieldValue.value.selection.min, textFieldValue.value.selection.max)
                    },
                    onClickNoteAndHighlight = {
                        onClickNoteAndHighlight(textFieldValue.value.selection.min, textFieldValue.value.selection.max)
                    },
                    onClickCopy = {
                        copySelectedText(
                            clipboardManager = clipboardManager,
                            textFieldValue = textFieldValue
                        )
                    }
                )
            }
        }
    }
}
