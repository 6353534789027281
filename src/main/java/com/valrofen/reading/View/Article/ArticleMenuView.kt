/*
 * Builds the article reading-settings popup in Compose: a dropdown opened and closed through the
 * isShowMenu flag of the shared ArticleSettingModel. The popup holds two toggle rows, a
 * pronunciation chooser, a font-size slider and an entry that opens a second font-list dropdown
 * through isShowFontPicker. Views reach ArticleSettingModel.shared directly instead of taking
 * state as parameters, so the menus and whatever else reads that instance see the same settings.
 * The two toggles differ: each keeps its own remembered copy, seeded from DeviceManager's
 * userDefaultManager. FontPickerMenuView is a separate composable that the host places beside
 * ArticleMenuView, as the preview does.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Common.ConstantsPlayWordPronAuto
import com.valrofen.reading.Common.appFonts
import com.valrofen.reading.Dal.Article.ArticleSettingModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.ui.theme.purple

/**
 * Whether the menu is expanded comes only from isShowMenu, and a dismiss request (tapping outside
 * or pressing back) writes false back to it. The offset shifts the popup 5dp left and 5dp down
 * from its anchor, and the items appear top to bottom in the order they are called below.
 */
@Composable
fun ArticleMenuView(
    modifier: Modifier = Modifier
) {
    val articleSettingModel = ArticleSettingModel.shared

    val isShowMenu = articleSettingModel.isShowMenu

    DropdownMenu(
        expanded = isShowMenu,
        onDismissRequest = {
            articleSettingModel.isShowMenu = false
        },
        modifier = modifier
            .padding(horizontal = 10.dp),

        offset = DpOffset(x = (-5).dp, y = (5).dp),

        containerColor = Color.White
    ) {

        IsTranslationCoveredSettingView()
        IsHighlightSearchWordSettingView()
        PlayWordPronAutoView()
        FontSizeSliderView()
        FontPickerView()
    }

}




/**
 * The remember block reads the stored isTranslationCovered value only on first composition. After
 * that the switch shows the local state, and each change writes both the local state and the model
 * so the two stay in step.
 */
@Composable
fun IsTranslationCoveredSettingView(
    modifier: Modifier = Modifier
) {
    val isTranslationCovered = remember { mutableStateOf(DeviceManager.shared.userDefaultManager.isTranslationCovered) }

    // With enabled = false the row itself ignores taps and the empty onClick never runs; only the
    // Switch inside takes input. The explicit black text color keeps the label from using the
    // disabled content color.
    DropdownMenuItem(
        text = {
            Row(
                modifier = modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "点击显示翻译",
                    color = Color.Black,
                    fontSize = 16.sp
                )
                // Scaled to 70% so the switch fits the 16sp row. The local state is set before the
                // model call so the thumb moves on the same recomposition, whatever
                // updateIsTranslationCovered does.
                Switch(
                    checked = isTranslationCovered.value,
                    onCheckedChange = { isCovered ->
                        isTranslationCovered.value = isCovered
                        ArticleSettingModel.shared.updateIsTranslationCovered(isCovered)
                    },
                    modifier = Modifier.scale(0.7f),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = purple,
                        uncheckedThumbColor = Color.Gray.copy(alpha = 0.3f),
                        uncheckedTrackColor = Color.Gray.copy(alpha = 0.1f),
                        uncheckedBorderColor = Color.Gray.copy(alpha = 0.1f)
                    )
                )
            }
        },
        onClick = {},
        modifier = modifier,
        enabled = false
    )
}

/**
 * Same local-copy pattern as the translation toggle, but this one persists straight to
 * userDefaultManager.isHighlightWordSearched and never goes through ArticleSettingModel.
 */
@Composable
fun IsHighlightSearchWordSettingView(
    modifier: Modifier = Modifier
) {
    val isHighlight = remember { mutableStateOf(DeviceManager.shared.userDefaultManager.isHighlightWordSearched) }

    DropdownMenuItem(
        text = {
            Row(
                modifier = modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "查词自动高亮",
                    color = Color.Black,
                    fontSize = 16.sp
                )
                Switch(
                    checked = isHighlight.value,
                    onCheckedChange = { isChecked ->

                        isHighlight.value = isChecked
                        DeviceManager.shared.userDefaultManager.isHighlightWordSearched = isChecked
                    },
                    modifier = Modifier.scale(0.7f),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = purple,
                        uncheckedThumbColor = Color.Gray.copy(alpha = 0.3f),
                        uncheckedTrackColor = Color.Gray.copy(alpha = 0.1f),
                        uncheckedBorderColor = Color.Gray.copy(alpha = 0.1f)
                    )
                )
            }
        },
        onClick = {},
        modifier = modifier,
        enabled = false
    )
}

/**
 * Lays out a title above three equal-width buttons that act as a single-choice selector for the
 * playWordPronAuto setting, with the selected one painted purple.
 */
@Composable
fun PlayWordPronAutoView(
    modifier: Modifier = Modifier
) {
    val articleSettingModel = ArticleSettingModel.shared

    DropdownMenuItem(
        text = {
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "查词自动播放读音",
                    color = Color.Black,
                    fontSize = 16.sp
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each pair holds the constant stored in the model (first) and the label drawn
                    // on the button (second).
                    val buttonOptions = listOf(
                        ConstantsPlayWordPronAuto.UK to "英音",
                        ConstantsPlayWordPronAuto.US to "美音",
                        ConstantsPlayWordPronAuto.NO_PLAY to "不播放",
                    )

                    for (item in buttonOptions) {
                        // The weight of 1f splits the row into three equal widths minus the 3dp
                        // gaps. The clickable comes after the outer 8dp vertical padding, so that
                        // margin is not tappable, while the coloured background and inner padding
                        // are. If the stored playWordPronAuto matches none of the three constants,
                        // every button stays light grey.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 8.dp)
                                .clickable {
                                    // The value is sent through updatePlayWordPronAuto rather than
                                    // assigned, and the background check reads playWordPronAuto
                                    // back to decide the highlight.
                                    articleSettingModel.updatePlayWordPronAuto(item.first)
                                }
                                .background(
                                    color = if (articleSettingModel.playWordPronAuto == item.first) purple else Color.LightGray,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = item.second,
                                color = Color.White
                            )
                        }
                    }
                }
            }
        },
        onClick = {},
        modifier = modifier.padding(top = 10.dp),
        enabled = false
    )
}

/**
 * Maps the integer fontSizeOffset onto a stepped slider and writes each move back through
 * updateFontSizeOffset.
 */
@Composable
fun FontSizeSliderView(
    modifier: Modifier = Modifier
) {
    val articleSettingModel = ArticleSettingModel.shared

    DropdownMenuItem(
        text = {
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "字体大小",
                    color = Color.Black,
                    fontSize = 16.sp
                )

                // With valueRange -1..3 and steps = 3 there are five stops: -1, 0, 1, 2 and 3.
                // Dragging to the fourth stop gives 2.0, which toInt turns into offset 2. The tick
                // colors are transparent so the stops are not drawn, and the custom thumb is a
                // 20dp purple circle.
                Slider(
                    value = articleSettingModel.fontSizeOffset.toFloat(),
                    onValueChange = { newValue ->
                        articleSettingModel.updateFontSizeOffset(newValue.toInt())
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = purple,
                        activeTrackColor = purple,
                        activeTickColor = Color.Transparent,
                        inactiveTrackColor = purple.copy(alpha = 0.2f),
                        inactiveTickColor = Color.Transparent
                    ),
                    steps = 3,
                    thumb = {
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .background(color = purple, shape = CircleShape)
                        )
                    },
                    valueRange = -1f..3f
                )
            }
        },
        onClick = {},
        modifier = modifier.padding(top = 10.dp),
        enabled = false
    )
}

/**
 * Unlike the other items this one keeps the default enabled state, so tapping it runs onClick. It
 * sets isShowFontPicker but leaves isShowMenu untouched, so both dropdowns can be open together.
 */
@Composable
fun FontPickerView(
    modifier: Modifier = Modifier
) {
    val articleSettingModel = ArticleSettingModel.shared

    DropdownMenuItem(
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "自定义字体",
                    color = Color.Black,
                    fontSize = 16.sp
                )
            }
        },
        onClick = { articleSettingModel.isShowFontPicker = true },
    )
}


/**
 * A second dropdown listing appFonts, shown while isShowFontPicker is true and cleared on dismiss.
 * The large offset (-290dp, 145dp) places it relative to its own anchor, not to ArticleMenuView.
 */
@Composable
fun FontPickerMenuView(
    modifier: Modifier = Modifier
) {
    val articleSettingModel = ArticleSettingModel.shared
    val isShowFontPicker = articleSettingModel.isShowFontPicker



    DropdownMenu(
        expanded = isShowFontPicker,
        onDismissRequest = {
            articleSettingModel.isShowFontPicker = false
        },
        modifier = modifier
            .padding(horizontal = 10.dp),
        offset = DpOffset(x = (-290).dp, y = (145).dp),

        containerColor = Color.White
    ) {
        // The font name is shown and passed to updateFont.
        appFonts.forEachIndexed { index, fontName ->

            DropdownMenuItem(
                text = {
                    Text(
                        text = fontName,
                        color = Color.Black,
                        fontSize = 16.sp
                    )
                },
                onClick = { articleSettingModel.updateFont(fontName) }
            )

            // With four fonts, dividers follow indices 0, 1 and 2, giving three separators for
            // four rows.
            if (index < appFonts.size - 1) { // Don't draw a line after the last item
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 5.dp),
                    thickness = 2.dp,
                    color = Color.Gray.copy(alpha = 0.1f)
                )
            }

        }
    }

}

/**
 * Preview that shows both menus open, stacked at the top-left of a full-size box.
 */
@Preview(showBackground = true)
@Composable
fun ArticleMenuViewPreview() {
    // The preview flag is set before ArticleSettingModel.shared is first touched in this function.
    DeviceManager.shared.isPreview = true

    val articleSettingModel = ArticleSettingModel.shared

    // This write happens during composition, so the menu is drawn expanded in the preview.
    articleSettingModel.isShowMenu = true

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ArticleMenuView()
            // Rendered after ArticleMenuView in the same Column, so the font list is positioned by
            // its own offset. It only appears if isShowFontPicker is already true.
            FontPickerMenuView()
        }
    }
}
