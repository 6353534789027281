/*
 * Shows a card anchored to the bottom of the screen for one highlighted passage. The card has a
 * header with a status hint and delete and close buttons, the selected text underlined in its mark
 * colour, a row of colour dots, and a note field with a save button. All data and actions go
 * through an INoteAndHighlightViewModel: the composables read its properties, write markColor,
 * noteContent and isNoteSaved, and call its save or delete methods. Closing, whether by button,
 * back key or after a delete, only clears a flag on ViewStateModel.shared. Two pieces of UI state
 * live in NoteAndHighlightView and are handed down as MutableState so that child composables can
 * change them: whether the note field is expanded and whether the delete dialog is visible.
 */
package com.valrofen.reading.View.NoteAndHighlight

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.NoteAndHighlight.INoteAndHighlightViewModel
import com.valrofen.reading.Dal.NoteAndHighlight.NoteAndHighlightViewModelPreview
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Util.HighlightColor
import com.valrofen.reading.Util.drawUnderlines

/**
 * Entry composable: derives the hint from the model's flags, saves on dispose, sends the back key
 * to goBack instead of the default back action, then stacks the card and the delete dialog in a
 * full-size box.
 */
@Composable
fun NoteAndHighlightView(
    model: INoteAndHighlightViewModel,
    modifier: Modifier = Modifier
) {
    // Remembered without keys, so the initial value is read once from the note present at first
    // composition. An existing note such as "abc" opens the field expanded at 100 dp, and an empty
    // note opens it collapsed at 48 dp. After that only typing sets it, and nothing here sets it
    // back to false.
    val isExpanded = remember { mutableStateOf(model.noteContent.isNotEmpty())}
    // Shared with topBar, which sets it to true, and with alertView, which shows the dialog while
    // it is true and resets it.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Passed down to the save button so that saving can drop focus from the note field.
    val focusManager = LocalFocusManager.current

    // Hint 文本、图标、颜色
    val hintText: String
    val hintIcon: ImageVector
    val hintIconColor: Color
    // The checks run in this order, so isNoteSaved wins over isExist. With both true, the hint
    // reads 笔记已保存 with the green check. With only isExist true, it shows the amber link icon. With
    // neither, it shows 划线已保存 with the green check.
    if (model.isNoteSaved) {
        hintText = "笔记已保存"
        hintIcon = Icons.Default.Check
        hintIconColor = Color(0xFF16A34A)
    } else if (model.isExist) {
        hintText = "已存在笔记划线"
        hintIcon = Icons.Outlined.Link
        hintIconColor = Color(0xFFFFB300)
    } else {
        hintText = "划线已保存"
        hintIcon = Icons.Default.Check
        hintIconColor = Color(0xFF16A34A)
    }

    // 清理
    DisposableEffect(Unit) {
        // This runs on every exit, whether by the close button or by delete, so a colour or note
        // changed but not yet saved is sent when the view leaves composition (not after a delete).
        onDispose {
            model.saveOnDisposeIfChanged()
        }
    }

    // 返回键 处理
    BackHandler(
        onBack = {
            goBack()
        }
    )

    // BottomCenter keeps the card at the bottom of the screen however tall its content grows.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Composed first inside the Box, so the dialog from alertView comes after it in the
        // stacking order.
        mainCard(
            hintText = hintText,
            hintIcon = hintIcon,
            hintIconColor = hintIconColor,
            showDeleteDialog = showDeleteDialog,
            viewModel = model,
            isExpanded = isExpanded,
            focusManager = focusManager
        )
        // Alert框放在这里 表示全局弹这个Alert框
        alertView(
            showDeleteDialog =  showDeleteDialog,
            viewModel = model,
            modifier = Modifier
        )
    }
}

// 关闭 当前页面
private fun goBack() {
    // Clears this shared flag and does nothing else: it saves nothing itself and does not navigate
    // on its own.
    ViewStateModel.shared.isShowNoteAndHighlightView = false
}

// 底部 Hint 的 View
@Composable
private fun hintView(
    hintText: String,
    hintIcon: ImageVector,
    hintIconColor: Color,
    modifier: Modifier = Modifier
) {
    // 刷新 Hint
    AnimatedContent(
        targetState = hintText,
        modifier = modifier,
        transitionSpec = {
            (slideInHorizontally(
                initialOffsetX = { fullWidth -> -100 }
            ) + fadeIn(animationSpec = tween(400))) togetherWith
                    (slideOutHorizontally(
                        targetOffsetX = { fullWidth -> 100 }
                    ) + fadeOut(animationSpec = tween(400)))
        },
        label = "RowTransition"
    ) { targetString ->
        // Hint
        Row(
            modifier = Modifier.padding(
                start = 8.dp
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // AnimatedContent runs this block for each distinct hintText. The new row slides in
            // from 100 px to the left while fading in over 400 ms, and the old row slides 100 px
            // to the right while fading out. The offsets are fixed pixel values and ignore
            // fullWidth.
            Icon(
                imageVector = hintIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = hintIconColor
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Shows targetString, the animated state, so the outgoing and incoming text each
            // appear in their own row during the transition.
            Text(
                text = targetString,
                color = Color(0xFF6B7280),
                fontSize = 10.sp
            )
        }
    }
}

// 总体 外框 白色 圆角
@Composable
private fun mainCard(
    hintText: String,
    hintIcon: ImageVector,
    hintIconColor: Color,
    showDeleteDialog: MutableState<Boolean>,
    viewModel: INoteAndHighlightViewModel,
    isExpanded: MutableState<Boolean>,
    focusManager: FocusManager
) {
    // Only the top corners are rounded because the card is full width and sits against the bottom
    // edge. Passing clip = false to shadow draws the shadow without clipping the card content, and
    // it adds to the card's own 12 dp elevation.
    val cardShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 15.dp, shape = cardShape, clip = false),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 12.dp) // 阴影效果
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Children are stacked in this fixed order: header, selected text, colour dots, then
            // the note field.
            topBar(hintText, hintIcon, hintIconColor, showDeleteDialog)
            selectedTextView(viewModel)
            colorPicker(viewModel)
            noteView(viewModel, isExpanded, focusManager)
        }
    }
}

// 顶栏：标题、Hint、删除和关闭按钮
@Composable
private fun topBar(
    hintText: String,
    hintIcon: ImageVector,
    hintIconColor: Color,
    showDeleteDialog: MutableState<Boolean>
) {
    // SpaceBetween pushes the title and hint to the left edge and the two buttons to the right
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB))
            .padding(horizontal = 16.dp, vertical = 8.dp), // 卡片头部内边距
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // 左侧：笔记划线 + hint
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "笔记划线",
                color = Color(0xFF374151),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // Aligned to the bottom of the row, so the 10 sp hint lines up with the lower edge of
            // the 14 sp bold title rather than its centre.
            hintView(hintText, hintIcon, hintIconColor, Modifier.align(Alignment.Bottom))
        }
        // 右侧：删除按钮 + 关闭按钮
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // 删除按钮
            IconButton(
                onClick = {
                    // 打开删除 Alert框
                    showDeleteDialog.value = true
                },
                modifier = Modifier.size(28.dp)
            ) {
                // Trash 按钮
                Icon(
                    imageVector = Icons.Outlined.Delete,
                    tint = Color(0xFF767676),
                    contentDescription = "删除",
                    modifier = Modifier.size(18.dp)
                )
            }
            // 关闭按钮
            IconButton(
                onClick = { goBack() },
                modifier = Modifier.size(28.dp)
            ) {
                // X 按钮
                Icon(
                    imageVector = Icons.Outlined.Close,
                    tint = Color(0xFF767676),
                    contentDescription = "关闭",
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

// 彩色 Dot 按钮
@Composable
private fun colorPicker(viewModel: INoteAndHighlightViewModel) {
    // Read once per composition; each dot compares its enum name against this string.
    val currentMarkColor = viewModel.markColor
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The end padding adds to the row's 16 dp spacing, so the label is 32 dp from the first
        // dot.
        Text(
            text = "颜色",
            modifier = Modifier.padding(end = 16.dp),
            color = Color(0xFF6B7280),
            fontSize = 14.sp
        )
        // One dot per HighlightColor entry, in declaration order. If markColor matches no entry
        // name, no dot is shown as selected.
        for (highlightColor in HighlightColor.entries) {
            val isSelected = currentMarkColor == highlightColor.name
            // Each dot is a 26 dp circle. Clip comes before background so the fill is round, and
            // before clickable so the tap ripple stays inside the circle.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(highlightColor.color)
                    .clickable {
                        // 修改 Color，并保存到本地
                        viewModel.markColor = highlightColor.name
                        // markColor is assigned before the save so that the save sees the newly
                        // chosen name. Tapping the already selected dot still sets and saves the
                        // same value.
                        viewModel.saveHighlightLocally()
                    }
                    .then(
                        if (isSelected) {
                            // Added through then() after clickable, so only the selected dot gets
                            // the translucent black ring; the other dots add the empty Modifier.
                            Modifier.border(
                                width = 2.dp,
                                color = Color.Black.copy(alpha = 0.2f),
                                shape = CircleShape
                            )
                        } else Modifier
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The white check is drawn only on the selected dot, on top of its fill colour.
                if (isSelected) {
                    // 选中标记
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

// 选中文字 背景 灰色
@Composable
private fun selectedTextView(viewModel: INoteAndHighlightViewModel, modifier: Modifier = Modifier) {
    // Holds the layout of the text below and is null until the first onTextLayout call. So
    // drawUnderlines first receives null, and it gets the real layout after the write in
    // onTextLayout triggers recomposition.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Kept as a local so it can key the remember below. The builder reads viewModel.markColor
    // again, which is the same value within one composition.
    val markColor = viewModel.markColor

    // annotatedString 添加 markColor，避免每一次都划线颜色没生效
    val annotatedString = remember(viewModel.selectedText, markColor) {
        // The annotation spans the whole text (0 to length) and carries the colour name that
        // getColor maps back to a Color. Empty selectedText gives a zero-length span.
        buildAnnotatedString {
            append(viewModel.selectedText)
            addStringAnnotation(
                tag = "underline",
                annotation = viewModel.markColor,
                start = 0,
                end = length
            )
        }
    }

    // 选中文字，包含划线
    Box(
        modifier = modifier
            .padding(
                start = 16.dp,
                top = 12.dp,
                end = 16.dp,
                bottom = 0.dp
            )
            .fillMaxWidth()
            .background(Color(0xFFF3F4F6), RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        // getColor turns the annotation's colour name back into a Color by matching HighlightColor
        // entry names; an unknown name yields Color.Transparent. thickness = 6f is passed as a
        // plain float.
        Text(
            text = annotatedString,
            modifier = Modifier
                .drawUnderlines(
                    annotatedString,
                    textLayoutResult.value,
                    getColor = { colorName ->
                        HighlightColor.entries.firstOrNull { it.name == colorName }?.color ?: Color.Transparent
                    },
                    thickness = 6f
                ),
            color = Color(0xFF1F2937),
            fontSize = 14.sp,
            lineHeight = 20.sp,
            onTextLayout = { textLayoutResult.value = it }
        )
    }
}

// 笔记输入 以及 保存按钮
@Composable
private fun noteView(
    viewModel: INoteAndHighlightViewModel,
    isExpanded: MutableState<Boolean>,
    focusManager: FocusManager,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = Modifier
            .padding(
                horizontal = 16.dp,
                vertical = 16.dp
            )
    ) {
        // The field is controlled: it displays the model's noteContent, and each keystroke is
        // written back through onValueChange, so the model holds the only copy of the text. Each
        // edit also expands the field and clears isNoteSaved, which brings back the save button
        // and moves the hint off 笔记已保存.
        val noteContent = viewModel.noteContent
        // In the field's modifier chain, animateContentSize comes before heightIn, so the first
        // edit's jump of the minimum height from 48 dp to 100 dp is animated rather than instant.
        val shape = RoundedCornerShape(12.dp)
        // 笔记输入
        OutlinedTextField(
            value = noteContent,
            onValueChange = {
                viewModel.noteContent = it
                isExpanded.value = true
                viewModel.isNoteSaved = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize() // 丝滑增长
                .heightIn(min = if (isExpanded.value) 100.dp else 48.dp),
            shape = shape,
            placeholder = {
                // 输入框 Placeholder
                Text(
                    if (isExpanded.value) "在此添加你的感悟..." else "✍️ 点击添加笔记",
                    fontSize = 14.sp
                )
            }
        )
        // 保存按钮 在笔记输入框展开且未保存时显示
        if (isExpanded.value && !viewModel.isNoteSaved) {
            // Reached only while the field is expanded and the note is unsaved. A collapsed empty
            // field shows no button, and after a save the button stays hidden until the next edit.
            Spacer(modifier = Modifier.height(12.dp))
            actionButton(viewModel, focusManager)
        }
    }
}

// 保存按钮
@Composable
private fun actionButton(viewModel: INoteAndHighlightViewModel, focusManager: FocusManager) {
    // Remembered per viewModel and focusManager so that the same lambda is reused across
    // recompositions. The trailing Unit makes the lambda's return type Unit, matching Button's
    // onClick.
    val onSave = remember(viewModel, focusManager) {
        {
            // 保存 填写的笔记
            viewModel.saveNoteIfChanged()
            // Set unconditionally after saveNoteIfChanged, whatever that call did, so the button
            // disappears and the hint switches to 笔记已保存.
            viewModel.isNoteSaved = true
            // Clearing focus takes the cursor out of the note field once the note is saved.
            focusManager.clearFocus()
            Unit
        }
    }

    // The transparent container and zero content padding let the gradient box below fill the whole
    // 44 dp button. That box is clipped to the same 10 dp corners as the button shape, so the
    // gradient does not spill past them.
    Button(
        onClick = onSave,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent
        ),
        contentPadding = PaddingValues(0.dp) // 确保内部内容撑满 44.dp 的高度
    ) {
        // 保存按钮 渐变背景 橙色
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFFE85D04),
                            Color(0xFFFF8F00)
                        )
                    )
                )
                .padding(horizontal = 12.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center
        ) {
            // The row is centred inside the gradient box, with the icon and label 4 dp apart.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start)
            ) {
                // Save 图标
                Icon(
                    imageVector = Icons.Default.Save,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
                // Save 文本
                Text(
                    "保存",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

        }
    }
}

// 删除确认 Alert 框
@Composable
private fun alertView(
    showDeleteDialog: MutableState<Boolean>,
    viewModel: INoteAndHighlightViewModel,
    modifier: Modifier = Modifier
) {
    // The dialog is composed only while the flag is true, so hiding it just means setting the flag
    // to false.
    if (showDeleteDialog.value) {
        // A tap outside the dialog or the back key goes to onDismissRequest, which only hides the
        // dialog. Confirm runs deleteHighlight first, then goBack, then resets the flag, so the
        // dialog does not reappear if this view stays composed. Cancel only resets the flag.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = {
                Text("删除笔记划线")
            },
            text = {
                Text("你确定要删除这个笔记划线吗？删除后无法恢复。")
            },
            confirmButton = {
                // 按钮 删除
                TextButton(
                    onClick = {
                        // 删除 当前笔记划线，并关闭 当前页面
                        viewModel.deleteHighlight()
                        goBack()
                        showDeleteDialog.value = false
                    }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                // 按钮 取消
                TextButton(onClick = { showDeleteDialog.value = false }) {
                    Text("取消")
                }
            },
            modifier = modifier.width(350.dp)
        )
    }
}

/**
 * Preview that drives the view with a NoteAndHighlightViewModelPreview instead of a live model.
 */
@Preview
@Composable
fun NoteAndHighlightViewPreview() {
    // Set as a side effect of composing the preview, before the preview model is created.
    DeviceManager.shared.isPreview = true
    // remember keeps one preview model across recompositions, so the values set in the effect
    // below persist.
    val viewModel = remember {
        NoteAndHighlightViewModelPreview()
    }
    // Runs once after the first composition. Because isExist is set to true here, the hint shows
    // 已存在笔记划线 unless isNoteSaved is also true.
    LaunchedEffect(Unit) {
        viewModel.loadHighlight(1, 0, 0, 10, "A form of acupressure, a noninvasive version of acupuncture")
        viewModel.isExist = true
    }

    // The preview passes no modifier, so the view uses the default Modifier and fills the preview
    // area.
    NoteAndHighlightView(viewModel)
}
