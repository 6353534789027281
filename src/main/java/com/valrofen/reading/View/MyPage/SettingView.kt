/*
 * Builds the full-screen settings page in Compose: a top bar with a back button, an about card
 * with privacy-policy and feedback rows, and a logout and delete-account pair of buttons.
 * SettingView owns three remembered Boolean flags and passes them down. Rows and buttons set a
 * flag to true, and the matching dialog or overlay composes only while its flag is true and clears
 * it when dismissed. The page is left by clearing isShowSettingView on the shared MainViewModel,
 * from the back key, the back button, logout or account deletion.
 */
package com.valrofen.reading.View.MyPage

import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.core.text.HtmlCompat
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.View.Privacy.readAssetFile
import com.valrofen.reading.ui.theme.purple

// MARK: 设置View
@Composable
fun SettingView(modifier: Modifier = Modifier) {
    // The shared instance is read here rather than passed in; page closing, logout and deletion
    // all go through this one object.
    val viewModel = MainViewModel.shared
    // The flags live here, not in the children, so a button in one subtree can open a dialog
    // composed in another subtree of the same Box.
    val showDeleteUserAlert = remember { mutableStateOf(false) }
    val showPrivacyView = remember { mutableStateOf(false) }
    val showFeedbackView = remember { mutableStateOf(false) }

    // 返回键关闭设置页
    BackHandler {
        // While this page is composed, the system back press is taken here instead of by the host,
        // and only hides the page.
        viewModel.isShowSettingView = false
    }

    // Remembered so the same source survives recomposition; with indication = null below, the
    // blocking click shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // The Column and the overlays are siblings in this Box; children declared later draw on top,
    // so the privacy and feedback overlays cover the list.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            // 拦截点击，禁用后面的view
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {}
            )
            .background(Color(0xFFF5F5F5)) // 背景颜色
            .fillMaxSize()
    ) {
        // 内容
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Call order fixes the vertical order: bar, about card, then the account buttons.
            topBarView(viewModel)
            aboutView(showPrivacyView, showFeedbackView)
            settingListView(viewModel, showDeleteUserAlert)
        }

        // 删除用户弹窗
        deleteUserView(showDeleteUserAlert, viewModel)
        // 隐私窗口
        privacyView(showPrivacyView)
        // 反馈
        feedbackView(showFeedbackView)
    }
}

// MARK: 返回按钮
@Composable
private fun backButtonView(viewModel: MainViewModel) {
    // Hides the page the same way BackHandler does, so both exits behave alike.
    IconButton(
        onClick = {
            viewModel.isShowSettingView = false
        },
        modifier = Modifier
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
            contentDescription = "返回", modifier = Modifier.size(24.dp),
            tint = Color.Black.copy(alpha = 0.6f),
        )
    }
}

// MARK: topBarView: 左中右布局
@Composable
private fun topBarView(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
    ) {
        backButtonView(viewModel)

        // The two equal-weight spacers split the leftover width evenly around the title. The
        // title's 40 dp end padding balances the back button on the left, so a 40 dp wide button
        // would leave the title exactly centred.
        Spacer(modifier = Modifier.weight(1f))

        // 标题
        Text(
            text = "设置",
            fontSize = 18.sp,
            modifier = Modifier.padding(end = 40.dp) // 右边没有返回按钮占位，需要添加一个右侧的占位进行居中
        )

        Spacer(modifier = Modifier.weight(1f))
    }
}

// MARK: 登出按钮
@Composable
private fun logoutButton(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    // Only the top corners are rounded. With deleteUserButton's bottom-only corners and the
    // divider between them, the two buttons read as one rounded block.
    val cornerShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    Button(
        onClick = {
            // 清理用户数据
            viewModel.deleteUserFormalSignature()
            // 回首页
            viewModel.selectedTab = 0
            // 关闭设置页
            viewModel.isShowSettingView = false
        },
        shape = cornerShape,
        colors = ButtonColors(
            containerColor = Color.Red.copy(alpha = 0.55f),
            contentColor = Color.White,
            disabledContainerColor = purple,
            disabledContentColor = Color.White
        ),
        contentPadding = PaddingValues(18.dp),
        modifier = modifier
            .fillMaxWidth()
    ) {
        Text("退出登录", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

// MARK: 删除用户按钮
@Composable
private fun deleteUserButton(showDeleteUserAlert: MutableState<Boolean>, modifier: Modifier = Modifier) {
    val cornerShape =
        RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp)

    // This only opens the confirmation; nothing is deleted until the red button inside the dialog
    // is pressed.
    Button(
        onClick = { showDeleteUserAlert.value = true },
        shape = cornerShape,
        colors = ButtonColors(
            containerColor = Color.Red.copy(alpha = 0.55f),
            contentColor = Color.White,
            disabledContainerColor = purple,
            disabledContentColor = Color.White
        ),
        contentPadding = PaddingValues(18.dp),
        modifier = modifier
            .fillMaxWidth()
    ) {
        Text("注销用户", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

// MARK: 列表
@Composable
private fun settingListView(
    viewModel: MainViewModel,
    showDeleteUserAlert: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // The 20 dp horizontal padding matches aboutView's, so both blocks line up at the same edges.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .fillMaxSize()
            .padding(top = 15.dp)
            .padding(horizontal = 20.dp)
    ) {
        logoutButton(viewModel)

        // A thin line between the two stacked buttons marks where one ends and the other starts.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = Color.Gray
        )

        deleteUserButton(showDeleteUserAlert)
    }
}

// MARK: 删除用户View
@Composable
private fun deleteUserView(showAlert: MutableState<Boolean>, viewModel: MainViewModel, modifier: Modifier = Modifier) {
    // While the flag is false, no dialog is composed at all. Tapping outside or pressing back goes
    // through onDismissRequest, which only resets the flag.
    if (!showAlert.value) { return }

    val cornerShape = RoundedCornerShape(10.dp)

    AlertDialog(
        onDismissRequest = { showAlert.value = false },
        confirmButton = {
            Button(
                onClick = { showAlert.value = false },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.7f),
                    contentColor = Color.Black
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                content = {
                    Text("取消", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            )
        },
        dismissButton = {
            Button(
                onClick = {
                    viewModel.deleteUserInfo()
                    viewModel.isShowSettingView = false
                },
                shape = cornerShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.7f),
                    contentColor = Color.Red
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                content = {
                    Text("注销用户", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                },
            )
        },
        shape = cornerShape,
        properties = DialogProperties(),
        title = { Text("注销用户") },
        text = { Text("注销后，服务器上属于你的数据将被删除。") },
        // The 20 dp horizontal padding is added to the caller's modifier.
        modifier = modifier.padding(horizontal = 20.dp),
    )
}

// MARK: subView: 关于的子项目
@Composable
private fun subView(
    title: String,
    icon: ImageVector,
    function: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable comes before fillMaxWidth and padding, so the whole full-width row, padding
    // included, is the tap target.
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clickable(onClick = function)
            .fillMaxWidth()
            .padding(vertical = 10.dp)
    ) {
        // The inner Row keeps the icon and title together on the left, while SpaceBetween pushes
        // ">" to the far edge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title doubles as the accessibility description, so each row is announced by its
            // visible label.
            Icon(
                imageVector = icon,
                contentDescription = title,
                tint = Color.Black.copy(alpha = 0.7f),
                modifier = Modifier.size(25.dp)
            )
            Text(title, fontSize = 16.sp)
        }

        Text(">", fontSize = 18.sp)
    }
}

// MARK: 关于部分View
@Composable
private fun aboutView(
    showPrivacyView: MutableState<Boolean>,
    showFeedbackView: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    val roundedCornerShape = RoundedCornerShape(10.dp)

    // The first padding insets the white card 20 dp from the screen edges. Background is drawn
    // next, and the inner 15/10 dp padding then sits inside the card.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .padding(horizontal = 20.dp)
            .background(Color.White, roundedCornerShape)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        // 隐私政策
        subView(
            title = "隐私政策",
            icon = Icons.Outlined.AutoStories,
            function = {
                showPrivacyView.value = true
            }
        )

        HorizontalDivider(
            thickness = 1.dp,
            color = Color.Gray.copy(alpha = 0.5f)
        )

        // 我要反馈
        subView(
            title = "我要反馈",
            icon = Icons.Outlined.Feedback,
            function = {
                showFeedbackView.value = true
            }
        )
    }
}

// MARK: 隐私政策窗口
@Composable
private fun privacyView(
    showPrivacyView: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // The overlay exists only while the flag is true; removing it from composition also drops the
    // AndroidView below.
    if (!showPrivacyView.value) { return }

    val interactionSource = remember { MutableInteractionSource() }

    // The grey scrim fills the screen and closes the overlay on any tap that reaches it. It shows
    // no ripple, and it also stops taps from reaching the page underneath.
    val tintBgModifier = modifier
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                showPrivacyView.value = false
            }
        )
        .background(Color.Gray.copy(alpha = 0.7f))
        .fillMaxSize()
        .padding(20.dp)

    Box(
        contentAlignment = Alignment.Center,
        modifier = tintBgModifier
    ) {
        // factory runs only when the TextView is created. Since the overlay leaves composition
        // when closed, the asset is read and parsed once per opening, not on each recomposition.
        AndroidView(
            factory = { context ->
                TextView(context).apply {
                    // Compact mode separates block elements with a single line break instead of
                    // blank lines.
                    text = HtmlCompat.fromHtml(readAssetFile(context, "privacy_policy.html"), HtmlCompat.FROM_HTML_MODE_COMPACT)
                    // This lets the text scroll inside the fixed 400 dp box instead of being cut
                    // off.
                    movementMethod = ScrollingMovementMethod()
                }
            },
            modifier = modifier
                .fillMaxWidth()
                .height(400.dp)
                .border(1.dp, Color.Black)
                .background(Color.White)
        )
    }
}

// MARK: 我要反馈窗口
@Composable
private fun feedbackView(
    showFeedbackView: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // This follows the same show/hide pattern as privacyView, driven by its own flag.
    if (!showFeedbackView.value) { return }

    val interactionSource = remember { MutableInteractionSource() }

    // A tap anywhere on the scrim closes the feedback card, because it has no close button of its
    // own.
    val tintBgModifier = modifier
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                showFeedbackView.value = false
            }
        )
        .background(Color.Gray.copy(alpha = 0.7f))
        .fillMaxSize()
        .padding(20.dp)

    Box(
        contentAlignment = Alignment.Center,
        modifier = tintBgModifier
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = modifier
                .fillMaxWidth()
                .height(100.dp)
                .border(1.dp, Color.Black)
                .background(Color.White)
        ) {
            Text("请添加微信：wxid_example0000")
            Text("（后续会开放在线反馈渠道，敬请期待）")
        }
    }
}

@Preview
@Composable
fun SettingViewPreview() {
    // The flag is set before SettingView is called, so anything that reads it during this preview
    // composition sees true.
    DeviceManager.shared.isPreview = true

    SettingView()
}
