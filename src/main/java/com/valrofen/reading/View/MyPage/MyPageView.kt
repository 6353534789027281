/*
 * Builds a profile page in Jetpack Compose: a gradient header with a settings button, an avatar
 * and a statistics card, above a scrolling card of six shortcut tiles. MyPageView reads four
 * shared singletons and keeps the screen size in two int states that a configuration listener
 * updates. It passes those states down, so the header height and the card widths stay fractions of
 * the current screen. Reading statistics are fetched once each time the page enters composition,
 * and the statistics card compares today's minutes with a daily goal of 10 that is fixed in
 * MyPageView. The tiles and the settings button only set boolean flags on MainViewModel or
 * ViewStateModel, and the preview seeds seven days of reading time into the shared UserInfoModel
 * before drawing the page.
 */
package com.valrofen.reading.View.MyPage

import android.content.ComponentCallbacks
import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.CollectionsBookmark
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.HistoryEdu
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.R
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.RecordData
import com.valrofen.reading.Dal.UserInfoModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Dal.addDays
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.ui.theme.Purple
import com.valrofen.reading.ui.theme.Yellow
import java.util.Date

/**
 * Entry composable for the page. It takes only a modifier; all data comes from the shared
 * singletons read below, and it hands the goal of 10 and the size states to the header.
 */
@Composable
fun MyPageView(modifier: Modifier = Modifier) {
    val mainViewModel = MainViewModel.shared
    val viewStateModel = ViewStateModel.shared
    val userInfoModel = UserInfoModel.shared
    val deviceManager = DeviceManager.shared
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Both sizes are remembered once from the configuration at first composition, and afterwards
    // only the listener below changes them. Children read intValue, so each write recomposes the
    // parts that depend on it: a rotation from 400dp to 800dp of width widens the list from 380dp
    // to 760dp.
    val screenHeight = remember { mutableIntStateOf(configuration.screenHeightDp) }
    val screenWidth = remember { mutableIntStateOf(configuration.screenWidthDp) }

    // Keyed on Unit, so the listener is registered once when the page enters composition and
    // removed in onDispose when it leaves. Without onDispose the application object would keep
    // holding the listener and the two states after the page is gone.
    DisposableEffect(Unit) {
        // Track screen size changes (e.g. rotation) to keep the layout proportional
        val listener = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                screenHeight.intValue = newConfig.screenHeightDp
                screenWidth.intValue = newConfig.screenWidthDp
            }

            // Required by ComponentCallbacks; the page has nothing to release here.
            override fun onLowMemory() {}
        }
        // Registration goes to the application context, and onDispose unregisters from the same
        // applicationContext, so the same registry that received the listener drops it.
        val application = context.applicationContext
        application.registerComponentCallbacks(listener)

        onDispose {
            context.applicationContext.unregisterComponentCallbacks(listener)
        }
    }

    // The Unit key runs the fetch once per entry into composition, not on recomposition, so a
    // screen size change does not trigger another fetch.
    LaunchedEffect(Unit) {
        userInfoModel.fetchUserReadingStatics()
    }

    // The 60dp gap between the header and the list leaves room for the statistics card, which
    // hangs 45dp below the header. That leaves about 15dp of clearance above the list.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Gray.copy(alpha = 0.1f)),
        verticalArrangement = Arrangement.spacedBy(60.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // 上部区域
        topBarView(screenHeight, mainViewModel, screenWidth, userInfoModel, 10)

        // 下部区域
        LazyColumn(
            modifier = Modifier
                .width((screenWidth.intValue * 0.95).dp)
                .padding(5.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // The empty item has no height, but the list's 15dp spacing still follows it, so the
            // record card starts 15dp below the top of the list.
            item { }
            item {
                // The bottom padding lets the card scroll clear of the tab bar drawn over the page.
                studyRecordView(
                    deviceManager,
                    mainViewModel,
                    viewStateModel,
                    Modifier.padding(bottom = 100.dp)
                )
            }
        }
    }
}

/**
 * Only sets model.isShowSettingView to true; nothing in this page sets it back to false.
 */
@Composable
private fun settingView(model: MainViewModel, modifier: Modifier = Modifier) {
    IconButton(
        onClick = { model.isShowSettingView = true },
        modifier = modifier
    ) {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "设置",
            tint = Color.White
        )
    }
}

/**
 * Draws the app icon at a fixed 50dp, cropped to a circle. ContentScale.Fit keeps the whole icon
 * inside that circle instead of cutting its edges.
 */
@Composable
private fun avatarView(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(id = R.drawable.app_icon),
        contentDescription = "用户头像",
        modifier = Modifier
            .size(50.dp)
            .clip(CircleShape),
        contentScale = ContentScale.Fit
    )
}

/**
 * One of the three columns in the statistics card. fillMaxHeight together with SpaceBetween pins
 * the title to the top and readCnt to the bottom of the 90dp card.
 */
@Composable
private fun readCountView(model: UserInfoModel, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = 5.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "已读篇数",
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            modifier = Modifier.wrapContentWidth()
        )

        Text(
            text = model.userReadingStatics.readCnt.toString(),
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            modifier = Modifier.wrapContentWidth()
        )
    }
}

/**
 * Shows today's minutes against dailyGoal as text and as a bar. The check-in label, the number and
 * the bar all read the same last element of readingTimeData, so they agree. With the preview data
 * the last value is 5 and the goal is 10: the label shows not checked in, the text reads 5/10, and
 * the bar is half filled.
 */
@Composable
private fun readTimeView(model: UserInfoModel, dailyGoal: Int, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = 5.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // This inner column keeps the title and the check-in label together at the top, while the
        // outer SpaceBetween pushes the numbers and the bar to the bottom.
        Column(
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "今日学习目标",
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                lineHeight = 1.sp,
                modifier = Modifier.wrapContentWidth().padding(top = 4.dp)
            )
            // Only the last entry of readingTimeData is read, so the list is expected to end with
            // today's record. An empty list counts as 0. Reaching the goal exactly counts as
            // checked in.
            val isCheckedIn = (model.readingTimeData.lastOrNull()?.value ?: 0) >= dailyGoal
            Text(
                text = if (isCheckedIn) "✔️已打卡" else "未打卡",
                color = if (isCheckedIn) Yellow else Color.Gray,
                fontSize = 10.sp,
                lineHeight = 1.sp,
                modifier = Modifier.wrapContentWidth()
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = (model.readingTimeData.lastOrNull()?.value ?: 0).toString(),
                    color = Purple,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    modifier = Modifier.wrapContentWidth()
                )
                Text(
                    text = "/$dailyGoal",
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    modifier = Modifier.wrapContentWidth()
                )
                Text(
                    text = "分钟",
                    fontSize = 10.sp,
                    color = Color.Gray,
                    modifier = Modifier.wrapContentWidth()
                )
            }
            // The progress value is a fraction of the goal, for example 5 / 10 = 0.5. It is read
            // inside the lambda, so a change in readingTimeData updates the bar when it is next
            // drawn.
            LinearProgressIndicator(
                progress = {
                    (model.readingTimeData.lastOrNull()?.value ?: 0).toFloat() / dailyGoal
                },
                modifier = Modifier
                    .width(100.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(50)),
                color = Purple.copy(alpha = 0.7f),
                trackColor = Color.Gray,
                gapSize = 2.dp,
                drawStopIndicator = {
                    ProgressIndicatorDefaults.drawStopIndicator(
                        drawScope = this,
                        stopSize = 0.dp,
                        color = Color.Gray,
                        strokeCap = StrokeCap.Round
                    )
                }
            )
        }
    }
}

/**
 * Same layout as the read count column, showing checkInCnt from userReadingStatics.
 */
@Composable
private fun checkInCntView(model: UserInfoModel, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = 5.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "打卡天数",
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            modifier = Modifier.wrapContentWidth()
        )
        Text(
            text = model.userReadingStatics.checkInCnt.toString(),
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            modifier = Modifier.wrapContentWidth()
        )
    }
}

/**
 * White rounded card at 90% of the screen width and a fixed 90dp height; for example a 400dp
 * screen gives 360dp. SpaceEvenly spreads the three columns and the two dividers across that
 * width, and each divider spans the card's height.
 */
@Composable
private fun recordBondView(screenWidth: MutableIntState, model: UserInfoModel, dailyGoal: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(
                color = Color.White,
                shape = RoundedCornerShape(12.dp)
            )
            .size(
                width = (screenWidth.intValue * 0.9).dp,
                height = 90.dp
            ),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        readCountView(model)
        VerticalDivider(
            thickness = 1.dp,
            color = Color.Gray.copy(alpha = 0.2f)
        )
        readTimeView(model, dailyGoal)
        VerticalDivider(
            thickness = 1.dp,
            color = Color.Gray.copy(alpha = 0.2f)
        )
        checkInCntView(model)
    }
}

/**
 * The header height is 27% of the screen height, for example 800dp gives 216dp. Its three children
 * overlap inside the Box and are drawn in order, so the statistics card drawn last sits on top.
 */
@Composable
private fun topBarView(screenHeight: MutableIntState, model: MainViewModel, screenWidth: MutableIntState, userInfoModel: UserInfoModel, dailyGoal: Int, modifier: Modifier = Modifier) {
    // The four stops are evenly spaced, so repeating each color keeps the top third solid in the
    // first color, blends in the middle third, and keeps the bottom third solid in the second
    // color.
    val brush = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF956AD4),
            Color(0xFF956AD4),
            Color(0xFFEE7DF7),
            Color(0xFFEE7DF7)
        )
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height((screenHeight.intValue * 0.27).dp)
            .background(
                brush = brush,
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomEnd = 30.dp,
                    bottomStart = 30.dp
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Both rows apply systemBarsPadding, so their content starts below the status bar. They
        // overlap: Arrangement.End pushes the settings button to the right, while the avatar row
        // starts at the left, and the rows' different vertical padding (10dp against 20dp) sets
        // their content at different heights.
        Row(
            modifier = Modifier
                .systemBarsPadding()
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            settingView(model)
        }

        Row(
            modifier = Modifier
                .systemBarsPadding()
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            avatarView()
            Text(
                text = "USER_1234567890",
                fontSize = 17.sp,
                color = Color.White
            )
        }

        // fillMaxSize with BottomCenter puts the card's bottom edge on the header's bottom edge.
        // The 45dp offset, half of the card's 90dp height, then moves it down so it straddles that
        // edge. An offset does not change layout size, which is why MyPageView adds its own 60dp
        // spacing below the header.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            recordBondView(screenWidth, userInfoModel, dailyGoal, Modifier.offset(y = 45.dp))
        }
    }
}

/**
 * One shortcut tile with an icon above a single-line label that is cut with an ellipsis when too
 * long. On phones the tile takes 24% of the FlowRow width, so four tiles fill 96% of a row; on a
 * pad it keeps its content width.
 */
@Composable
private fun subView(
    deviceManager: DeviceManager,
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .run {
                // The width step comes before clickable in the chain, so the touch area covers the
                // full 24% width and not just the icon and label.
                if (!deviceManager.isPad) {
                    this.fillMaxWidth(0.24f)
                } else {
                    this
                }
            }
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = "子选项卡",
            modifier = Modifier.size(28.dp),
            tint = Color.Black
        )
        Text(
            text = label,
            fontSize = 12.sp,
            color = Color.Black,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Card with a title, a divider and six tiles. Each tile's click sets one boolean flag to true on
 * mainViewModel or viewStateModel and does nothing else here.
 */
@Composable
private fun studyRecordView(
    deviceManager: DeviceManager,
    mainViewModel: MainViewModel,
    viewStateModel: ViewStateModel,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(
                color = Color.White,
                shape = RoundedCornerShape(10.dp)
            )
            .fillMaxWidth()
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
               text = "学习记录",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(bottom = 5.dp),
            thickness = 1.dp,
            color = Color.Gray.copy(alpha = 0.2f)
        )

        // On phones there is no horizontal spacing and at most four tiles per row, so the six
        // tiles wrap as four and then two. On a pad the tiles are 30dp apart with no per-row cap,
        // so a row wraps only when its width runs out.
        FlowRow(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(
                if (deviceManager.isPad) 30.dp
                else 0.dp
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            maxItemsInEachRow = if (deviceManager.isPad) Int.MAX_VALUE else 4
        ) {
            subView(
                deviceManager = deviceManager,
                icon = Icons.Outlined.Search,
                label = "长难句收藏",
                onClick = {
                    viewStateModel.isShowSentenceAnalysisCollectView = true
                }
            )
            subView(
                deviceManager = deviceManager,
                icon = Icons.Outlined.DriveFileRenameOutline,
                label = "笔记划线",
                onClick = {
                    viewStateModel.isShowNoteAndHighlightCollectView = true
                }
            )
            subView(
                deviceManager = deviceManager,
                icon = Icons.AutoMirrored.Outlined.Chat,
                label = "短语收藏",
                onClick = {
                    mainViewModel.isShowPhraseCollect = true
                }
            )
            subView(
                deviceManager = deviceManager,
                icon = Icons.Outlined.CollectionsBookmark,
                label = "文章收藏",
                onClick = {
                    mainViewModel.isShowArticleCollect = true
                }
            )
            subView(
                deviceManager = deviceManager,
                icon = Icons.Outlined.HistoryEdu,
                label = "阅读历史",
                onClick = {
                    mainViewModel.isShowReadRecord = true
                }
            )
            subView(
                deviceManager = deviceManager,
                icon = Icons.Outlined.Insights,
                label = "词汇星图",
                onClick = {
                    viewStateModel.isShowVocabularyStarMapView = true
                }
            )
        }
    }
}

/**
 * Sets isPreview on the shared DeviceManager and replaces readingTimeData on the shared
 * UserInfoModel. Both changes stay on those singletons after the preview draws.
 */
@Composable
@Preview(showBackground = true)
fun MyPageViewPreview() {
    val deviceManager = DeviceManager.shared
    deviceManager.isPreview = true

    val userInfoModel = UserInfoModel.shared
    // remember keeps one list instance across recompositions, and the assignment stores that same
    // list each time. The data is ordered from six days ago to today, so today's value of 5 is the
    // last entry that readTimeView reads.
    userInfoModel.readingTimeData = remember {
        mutableStateListOf(
            RecordData(
                date = Date().addDays(-6),
                value = 12
            ),
            RecordData(
                date = Date().addDays(-5),
                value = 5
            ),
            RecordData(
                date = Date().addDays(-4),
                value = 29
            ),
            RecordData(
                date = Date().addDays(-3),
                value = 6
            ),
            RecordData(
                date = Date().addDays(-2),
                value = 17
            ),
            RecordData(
                date = Date().addDays(-1),
                value = 3
            ),
            RecordData(
                date = Date(),
                value = 5
            )
        )
    }
    MyPageView()
}
