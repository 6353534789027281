/*
 * Builds the vocabulary star-map screen in Jetpack Compose: a top bar with back and help controls,
 * a card with a bar chart of newly grasped words, and one tappable row for each star level from 5
 * down to 0. All figures come from the shared VocabularyStarMapViewModel singleton, whose init()
 * is launched when the screen enters composition. Whether this screen or the level-detail screen
 * is shown depends on flags in ViewStateModel.shared, and there is no navigation stack. The
 * per-level lists are read by index with the level 0..5, so each one needs at least six entries.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.KeyboardDoubleArrowUp
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Dal.Stats.VocabularyStarMapLevelDetailViewModel
import com.valrofen.reading.Dal.Stats.VocabularyStarMapViewModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.R
import com.valrofen.reading.Util.formatDate
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.purple
import ir.ehsannarmani.compose_charts.ColumnChart
import ir.ehsannarmani.compose_charts.extensions.format
import ir.ehsannarmani.compose_charts.models.BarProperties
import ir.ehsannarmani.compose_charts.models.Bars
import ir.ehsannarmani.compose_charts.models.DividerProperties
import ir.ehsannarmani.compose_charts.models.GridProperties
import ir.ehsannarmani.compose_charts.models.HorizontalIndicatorProperties
import ir.ehsannarmani.compose_charts.models.IndicatorPosition
import ir.ehsannarmani.compose_charts.models.LabelHelperProperties
import ir.ehsannarmani.compose_charts.models.LabelProperties
import ir.ehsannarmani.compose_charts.models.LineProperties
import ir.ehsannarmani.compose_charts.models.StrokeStyle

// 词汇星图View

private fun goBack() {
    // Closing the screen only clears this flag. The top-bar back button and the system back
    // gesture both come here, so they always act the same way.
    ViewStateModel.shared.isShowVocabularyStarMapView = false
}

/**
 * Indexed by star level 0..5. The six entries match the six rows that contentView builds.
 */
val starMapLabel = listOf("初识", "熟悉", "掌握", "娴熟", "牢记", "融会贯通")
/**
 * Star image for each level, indexed 0..5. Levels 0 and 1 share a drawable. Entry 0 is never
 * drawn, because level 0 shows no filled stars.
 */
val starMapColor = listOf(
    R.drawable.bronze_star,
    R.drawable.bronze_star,
    R.drawable.silver_star,
    R.drawable.gold_star,
    R.drawable.jade_star,
    R.drawable.diamond_star
)

// *****************************************
// MARK: - 顶栏
@Composable
private fun backButtonView(
    modifier: Modifier = Modifier
) {
    IconButton(
        onClick = { goBack() },
        modifier = modifier
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }
}

/**
 * Each entry is shown as its own Text line in the help dropdown, in list order.
 */
val helpTexts = listOf<String>(
    "灵狐智能复习系统会根据艾宾斯基记忆曲线，智能规划你的单词复习计划",
    "一个单词的复习间隔会逐渐变大，来拟合人脑遗忘规律",
    "随着每次复习，单词的记忆星级逐渐提高",
    "5星 = 成功复习5次",
    "4星 = 成功复习4次",
    "3星 = 成功复习3次",
    "2星 = 成功复习2次",
    "1星 = 成功复习1次",
    "0星 = 首次在文章中查询单词",
    "(复习失败时，会略微降低星级，并缩短复习间隔，加强记忆)"
)

@Composable
private fun helpView(
    showHelpAlert: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Wrapping the button and the menu in one Box anchors the DropdownMenu to the info button, so
    // the menu opens next to it.
    Box(
        contentAlignment = Alignment.Center
    ) {
        IconButton(
            onClick = { showHelpAlert.value = true },
            modifier = modifier
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = "帮助"
            )
        }
        // Expansion follows the state hoisted in VocabularyStarMapView. The button sets it to
        // true, and a dismiss (a tap outside or back) sets it to false again.
        DropdownMenu(
            expanded = showHelpAlert.value,
            onDismissRequest = { showHelpAlert.value = false },
            modifier = Modifier
                .width(300.dp)
                .background(Color.White)
                .padding(12.dp)
        ) {
            helpTexts.forEach { text ->
                Text(text = text)
            }
        }
    }
}

@Composable
private fun topBarView(
    showHelpAlert: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        backButtonView()
        // This spacer and the one after the title have equal weight, so the leftover width is
        // split evenly and the title stays centred between the two icon buttons.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "词汇星图",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.weight(1f))
        helpView(showHelpAlert)
    }
}

// *****************************************
// MARK: - 主体
@Composable
private fun chartView(
    dataModel: VocabularyStarMapViewModel,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(15.dp),
                spotColor = Color.DarkGray.copy(alpha = 1f)
            )
            .background(Color.White, RoundedCornerShape(15.dp))
            .padding(10.dp)
    ) {
        Row(
            modifier = Modifier
                .padding(vertical = 5.dp)
                .padding(start = 20.dp, end = 30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "近7天新掌握词汇", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.weight(1f))
            // The headline total is the sum of every daily entry. For example, [3,0,5,2,1,4,6]
            // shows 21. It reads the same list that the chart below draws.
            Text(text = "${dataModel.dailyNewGraspWordCnt.sum()}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Icon(
                imageVector = Icons.Default.KeyboardDoubleArrowUp,
                contentDescription = "增长",
                modifier = Modifier.size(26.dp),
                tint = Color(0xFF41A67E),
            )
        }
        // The chart gets no dataModel argument. It reads VocabularyStarMapViewModel.shared itself,
        // which only matches because chartView is also given the shared instance.
        VocabularyDailyNewGraspChartView()
    }
}

@Composable
private fun starMapElementWeeklyIncreaseGraspView(
    dataModel: VocabularyStarMapViewModel,
    level: Int,
    modifier: Modifier = Modifier
) {
    // The badge is drawn only when the level's weekly rise is positive. Zero or a negative count
    // leaves no space at all in the row.
    if (dataModel.starMapWeeklyRiseCnt[level] > 0) {
        Row(
            modifier = modifier
                .background(orange.copy(alpha = 0.05f), RoundedCornerShape(10.dp))
                .padding(start = 7.dp, end = 2.dp)
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "本周 ${dataModel.starMapWeeklyRiseCnt[level]}", fontSize = 10.sp)
            Icon(
                imageVector = Icons.Default.KeyboardDoubleArrowUp,
                contentDescription = "增长",
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF41A67E),
            )
        }
    }
}

@Composable
private fun starMapElementView(
    dataModel: VocabularyStarMapViewModel,
    level: Int,
    modifier: Modifier = Modifier
) {
    // The remembered interaction source, together with indication = null below, makes the whole
    // row tappable without a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // In the click handler, the level must be written into the detail model before the detail flag
    // is raised, so that the detail screen reads the chosen level when it appears.
    Row(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    VocabularyStarMapLevelDetailViewModel.shared.currentLevel = level
                    ViewStateModel.shared.isShowVocabularyStarMapLevelDetailView = true
                }
            )
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(15.dp),
                spotColor = Color.DarkGray.copy(alpha = 1f)
            )
            .background(Color.White, RoundedCornerShape(15.dp))
            .padding(horizontal = 15.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 星级
        for (i in 0..<level) {
            // The filled stars number the same as the level, and each uses that level's drawable.
            // For example, level 3 draws three images of starMapColor[3], then two grey icons
            // below.
            Image(
                painter = painterResource(id = starMapColor[level]),
                contentDescription = "星星",
                modifier = Modifier
                    .size(26.dp)
                    .padding(3.dp),
                contentScale = ContentScale.Fit
            )
        }
        for (i in 0..<(5 - level)) {
            // Grey placeholders fill the row up to five stars: level 5 gets none and level 0 gets
            // five. Every row therefore has the same width before the label.
            Icon(
                imageVector = Icons.Rounded.Star,
                contentDescription = "Star",
                modifier = Modifier.size(26.dp),
                tint = Color.LightGray,
            )
        }
        // 星标标签
        Text(
            text = starMapLabel[level],
            modifier = Modifier.padding(start = 8.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // This spacer pushes the weekly badge, the word count and the arrow to the right edge of
        // the card.
        Spacer(modifier = Modifier.weight(1f))
        // 周增长
        starMapElementWeeklyIncreaseGraspView(dataModel, level)
        // 单词数
        Text(
            text = "${dataModel.starMapCnt[level]}",
            modifier = Modifier.padding(start = 3.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
            contentDescription = "增长",
            modifier = Modifier
                .padding(start = 5.dp)
                .size(18.dp),
        )
    }
}

@Composable
private fun contentView(
    listState: LazyListState,
    dataModel: VocabularyStarMapViewModel,
    modifier: Modifier = Modifier
        .fillMaxSize()
) {
    Column(
        modifier = modifier
            .background(orange.copy(alpha = 0.05f))
    ) {
        // Only one LazyColumn is used. The chart card is its first item, followed by the level
        // rows, so they all scroll together under the state passed in.
        LazyColumn(
            modifier = Modifier,
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                chartView(dataModel)
            }
            (5 downTo 0).forEach { level ->
                item {
                    // Rows are added from level 5 down to 0, so the highest star level is at the
                    // top, right under the chart.
                    starMapElementView(dataModel, level)
                }
            }
        }
    }
}

// *****************************************
// MARK: - 主体
@Composable
fun VocabularyStarMapView(modifier: Modifier = Modifier) {
    // The list state is remembered here and passed down, so the scroll position survives
    // recompositions of contentView.
    val listState = rememberLazyListState()

    val vm = VocabularyStarMapViewModel.shared
    // The help menu's open state lives here, and topBarView and helpView change it through the
    // MutableState they receive.
    val showHelpAlert = remember { mutableStateOf(false) }

    // The Unit key runs init() once each time the screen enters composition, not on every
    // recomposition. Leaving the screen and opening it again calls init() again.
    LaunchedEffect(Unit) {
        vm.init()
    }
    // Catches the system back press while this screen is composed, so it hides the screen instead
    // of passing the back press on to the host.
    BackHandler {
        goBack()
    }
    // The no-op clickable without indication takes taps on empty areas of the screen, so they do
    // not fall through to composables drawn beneath it.
    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
    ) {
        topBarView(showHelpAlert)
        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
        contentView(listState, vm)
    }
}

@Preview(showBackground = true)
@Composable
fun VocabularyStarMapViewPreview() {
    // The preview renders against the real singleton, so it shows whatever state that singleton
    // holds.
    VocabularyStarMapView()
}

// MARK: - 最近7天新增词汇柱状图
@Composable
fun VocabularyDailyNewGraspChartView(modifier: Modifier = Modifier) {
    // The chart reads the singleton directly. Bars, labels and maxValue all come from the same two
    // lists.
    val vm = VocabularyStarMapViewModel.shared
    // maxValue rounds the peak up to a multiple of four that is strictly greater than it, using
    // integer division. A peak of 10 gives (1+13/4)*4 = 16, 8 gives 12, and 0 gives 4. The list
    // must be non-empty, because max() throws on an empty list.
    ColumnChart(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .padding(vertical = 10.dp)
            .padding(start = 20.dp, end = 5.dp),
        data = remember(vm.dailyNewGraspWordCnt) {
            // Bars are rebuilt only when the remember key, the daily count list, changes. Each bar
            // takes its label from dailyDate at the same index, so dailyDate must be at least as
            // long as the count list. The same dates also supply the axis labels below.
            vm.dailyNewGraspWordCnt.mapIndexed { i, value ->
                Bars(label = formatDate(vm.dailyDate[i]), values = listOf(
                    Bars.Data(
                        value = value.toDouble(),
                        color = Brush.verticalGradient(listOf(orange, purple))
                    ),
                ))
            }
        },
        barProperties = BarProperties(25.dp, 0.dp),
        gridProperties = GridProperties(
            yAxisProperties = GridProperties.AxisProperties(
                style = StrokeStyle.Dashed(),
                lineCount = 2
            ),
            xAxisProperties = GridProperties.AxisProperties(
                style = StrokeStyle.Dashed(),
                lineCount = 5,
            )
        ),
        dividerProperties = DividerProperties(
            yAxisProperties = LineProperties(
                style = StrokeStyle.Dashed(),
            )
        ),
        labelProperties = LabelProperties(
            enabled = true,
            labels = vm.dailyDate.map { formatDate(it) },
            textStyle = TextStyle(Color.Gray),
            padding = 8.dp,
            rotation = LabelProperties.Rotation(
                degree = 0f,
            )
        ),
        indicatorProperties = HorizontalIndicatorProperties(
            textStyle = TextStyle(Color.Gray),
            position = IndicatorPosition.Horizontal.End,
            contentBuilder = { value -> value.format(0) },
        ),
        labelHelperProperties = LabelHelperProperties(
            enabled = false,
            textStyle = TextStyle(Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Medium),
        ),
        maxValue = (1 + (vm.dailyNewGraspWordCnt.max() + 3) / 4) * 4.0
    )
}
