/*
 * Shows a small floating menu above a text selection in an article, offering sentence analysis,
 * paragraph phrases, notes and highlights, and copy. OnSelectionPopupView places a Compose Popup
 * from the selection rectangle and hosts OnSelectionMenuView, which builds a rounded, horizontally
 * scrolling row of icon-and-label items. The first two items appear only when their flags are
 * true, and the last two are always present. Every item runs its own callback first and then the
 * shared afterClick callback.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider

import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.ui.theme.green
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.purple

/**
 * Wraps the selection menu in a Popup positioned from selectionRect and passes every flag and
 * callback unchanged to OnSelectionMenuView.
 */
@Composable
fun OnSelectionPopupView(
    modifier: Modifier = Modifier,
    selectionRect: IntRect,
    afterClick: () -> Unit,
    hasParagraphPhrases: Boolean,
    onClickParagraphPhrases: () -> Unit,
    hasSentenceAnalysis: Boolean,
    onClickSentenceAnalysis: () -> Unit,
    onClickNoteAndHighlight: () -> Unit,
    onClickCopy: () -> Unit,
) {
    Popup(
        popupPositionProvider = object : PopupPositionProvider {
            // Popup calls this with the measured menu size, so the offset can center the menu on
            // the selection's left edge and lift it above the selection. Worked example for x: a
            // selection left of 500, a menu width of 200, an anchor left of 0 and a window width
            // of 1080 give 400, which lies inside 0..880. A selection left of 50 gives -50, which
            // is clamped to 0. coerceIn needs the menu to be no wider than the window, otherwise
            // its range is empty and it throws.
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // 真实坐标 = 相对坐标 + 父级( Popup 父控件 ) 的坐标
                // X = 选中点的X - 菜单宽度的一半，并限制在窗口内；Y数值 = 选中点的Y - 菜单内容高度 - 40
                val x = (selectionRect.left - popupContentSize.width/2+ anchorBounds.left).coerceIn(0, windowSize.width-popupContentSize.width)
                // Worked example for y: a selection top of 300, a menu height of 80 and an anchor
                // top of 0 give 180. Unlike x, y is not clamped, so it drops below 0 for a
                // selection near the top of the window.
                val y = (selectionRect.top - popupContentSize.height - 40 + anchorBounds.top)
                return IntOffset(x, y)
            }
        }
    ) {
        OnSelectionMenuView(
            afterClick = afterClick,
            hasParagraphPhrases = hasParagraphPhrases,
            onClickParagraphPhrases = onClickParagraphPhrases,
            hasSentenceAnalysis = hasSentenceAnalysis,
            onClickSentenceAnalysis = onClickSentenceAnalysis,
            onClickNoteAndHighlight = onClickNoteAndHighlight,
            onClickCopy = onClickCopy
        )
    }
}

/**
 * Builds only the menu content, with no positioning, so it can be shown inside the Popup or on its
 * own as in the preview.
 */
@Composable
fun OnSelectionMenuView(
    modifier: Modifier = Modifier,
    // 点击后
    afterClick: () -> Unit,

    hasParagraphPhrases: Boolean,
    onClickParagraphPhrases: () -> Unit,

    hasSentenceAnalysis: Boolean,
    onClickSentenceAnalysis: () -> Unit,

    onClickNoteAndHighlight: () -> Unit,
    onClickCopy: () -> Unit,
) {
    // 菜单中的单个选项：渐变图标 + 文字
    @Composable
    fun menuItemView(
        afterClick: () -> Unit,
        modifier: Modifier = Modifier,
        label: String,
        icon: ImageVector,
        color: Color,
        onClick:  () -> Unit,
    ) {
        Column(
            modifier
                .clickable {
                    // The item's own action runs before afterClick, so afterClick always sees the
                    // result of that action. Each item takes afterClick as a parameter, which
                    // shadows the outer one with the same value.
                    onClick()
                    afterClick()
                }
            ,
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon sits on a rounded tile filled with a linear gradient of the item color,
            // from 40% to 90% alpha, and the icon is tinted white so it shows on every theme color
            // used.
            Box(
                Modifier
                    .background(
                        brush = Brush.linearGradient(
                            listOf(
                                color.copy(0.4f),
                                color.copy(0.9f),
                            )
                        ),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = "子选项卡",
                    modifier = Modifier
                        .size(20.dp),
                    tint = Color.White
                )
            }
            Text(
                text = label,
                color = Color.Black,
                fontSize = 10.sp,
                lineHeight = 10.sp
            )
        }
    }

    // Modifier order matters here. Shadow and border follow the 20dp rounded shape, the white
    // background fills that same shape, and padding comes last so it insets the items inside the
    // background. The whole menu is capped at 300dp wide.
    Row(
        modifier
            .widthIn(max = 300.dp)
            .shadow(4.dp, RoundedCornerShape(20.dp), spotColor = Color.DarkGray)
            .border(1.dp, Color.LightGray.copy(0.3f), RoundedCornerShape(20.dp))
            .background(Color.White, RoundedCornerShape(20.dp))
            .padding(horizontal = 15.dp, vertical = 6.dp)
        ,
    ) {
        // When the items are wider than the 300dp cap, the LazyRow scrolls them horizontally
        // instead of squeezing them.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            //####长难句分析
            if (hasSentenceAnalysis) {
                // Items appear in this order: sentence analysis, paragraph phrases, note and
                // highlight, then copy. With both flags false, only the last two items show.
                item {
                    menuItemView(
                        afterClick = afterClick,
                        label = "长难句分析",
                        icon = Icons.Outlined.Search,
                        color = orange,
                        onClick = {
                            onClickSentenceAnalysis()
                        }
                    )
                }
            }

            //####段落短语
            if (hasParagraphPhrases) {
                item {
                    menuItemView(
                        afterClick = afterClick,
                        label = "段落短语",
                        icon = Icons.AutoMirrored.Outlined.Chat,
                        color = purple,
                        onClick = {
                            onClickParagraphPhrases()
                        }
                    )
                }
            }

            //####划线
            item {
                // This item is shown whatever the flags are, and it uses a literal ARGB color
                // instead of a theme color.
                menuItemView(
                    afterClick = afterClick,
                    label = "笔记划线",
                    icon = Icons.Outlined.DriveFileRenameOutline,
                    color = Color(0xFFFFC50F),
                    onClick = {
                        onClickNoteAndHighlight()
                    }
                )
            }

            //####复制
            item {
                menuItemView(
                    afterClick = afterClick,
                    label = "复制",
                    icon = Icons.Outlined.ContentCopy,
                    color = green,
                    onClick = {
                        onClickCopy()
                    }
                )
            }
        }
    }
}

/**
 * Renders the bare menu centered, without the Popup, with both optional items switched on, so no
 * selection rectangle is needed.
 */
@Composable
@Preview
fun OnSelectionMenuViewPreview() {
    DeviceManager.shared.isPreview = true

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        OnSelectionMenuView(
            afterClick = {},
            hasParagraphPhrases = true,
            onClickParagraphPhrases = {},
            hasSentenceAnalysis = true,
            onClickSentenceAnalysis = {},
            onClickNoteAndHighlight = {},
            onClickCopy = {}
        )
    }
}
