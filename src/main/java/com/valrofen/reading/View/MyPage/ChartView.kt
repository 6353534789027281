/*
 * Renders a reading-record card: a header with a title and a two-option dropdown, above a line
 * chart of the shared UserInfoModel's recordData. ChartView owns the dropdown's open flag and
 * selected label, and passes them to menuView. Picking an option there updates the label and calls
 * one of the model's show methods. chartView maps each record's value to a point and its date to
 * an x-axis label. ChartViewPreview fills that same shared model with seven sample records before
 * drawing the card.
 */
package com.valrofen.reading.View.MyPage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.RecordData
import com.valrofen.reading.Dal.UserInfoModel
import com.valrofen.reading.Dal.addDays
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Util.formatDate
import com.valrofen.reading.ui.theme.Purple

import ir.ehsannarmani.compose_charts.LineChart
import ir.ehsannarmani.compose_charts.extensions.format
import ir.ehsannarmani.compose_charts.models.DividerProperties
import ir.ehsannarmani.compose_charts.models.DotProperties
import ir.ehsannarmani.compose_charts.models.GridProperties
import ir.ehsannarmani.compose_charts.models.HorizontalIndicatorProperties
import ir.ehsannarmani.compose_charts.models.IndicatorPosition
import ir.ehsannarmani.compose_charts.models.LabelHelperProperties
import ir.ehsannarmani.compose_charts.models.LabelProperties
import ir.ehsannarmani.compose_charts.models.Line
import ir.ehsannarmani.compose_charts.models.LineProperties
import ir.ehsannarmani.compose_charts.models.StrokeStyle

import java.util.Date

@Composable
fun ChartView(modifier: Modifier = Modifier) {
    // The singleton is handed to both the menu and the chart, so an option picked in the menu acts
    // on the same model whose recordData the chart reads.
    val userInfoModel = UserInfoModel.shared
    // Both states are remembered here rather than in menuView, so they belong to the card and are
    // passed down as MutableState for menuView to read and write.
    val expanded = remember { mutableStateOf(false) }
    // The starting label is the same string as options[0], but nothing runs showReadingTimeData on
    // first composition, so the label alone does not set the model's mode.
    val selectedOption = remember { mutableStateOf("阅读时长(分钟)") }
    val options = listOf("阅读时长(分钟)", "阅读篇数")

    Column(
        modifier = modifier
            .background(Color.White, shape = RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "阅读记录",
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )

            menuView(
                expanded = expanded,
                selectedOption = selectedOption,
                options = options,
                userInfoModel = userInfoModel
            )
        }

        // The chart takes no selection argument; it only reflects whatever recordData the model
        // holds after a show call.
        chartView(userInfoModel = userInfoModel)
    }
}

@Composable
private fun chartView(
    userInfoModel: UserInfoModel,
    modifier: Modifier = Modifier
) {
    // Each record supplies one point (value) and one x-axis label (date), so point i and label i
    // always come from the same record.
    val data = userInfoModel.recordData

    // DeviceManager.shared.isLandscape (是否横屏)
    val isLandscape = DeviceManager.shared.isLandscape

    // strokeStyle (虚线样式)
    val strokeStyle = StrokeStyle.Dashed()

    // The Line list is rebuilt only when data or isLandscape differs from the previous
    // composition; otherwise the cached list is reused.
    val lines = remember(data, isLandscape) {
        listOf(
            Line(
                label = "阅读记录",
                values = data.map { it.value.toDouble() },
                color = SolidColor(Purple.copy(alpha = 0.7f)),
                firstGradientFillColor = Purple.copy(alpha = 0.4f),
                secondGradientFillColor = Color.Transparent,
                dotProperties = DotProperties(
                    enabled = true,
                    color = SolidColor(Color.White),
                    strokeColor = SolidColor(Purple.copy(alpha = 0.7f)),
                    radius = 2.dp
                )
            )
        )
    }

    // data must be non-empty, since maxOf throws on an empty list. For the rounded maximum, the
    // integer division happens before multiplying by 4.0. For example, a max of 5 gives (5+3)/4=2,
    // so 8.0. A max of 1 gives 4.0. An all-zero list gives (0+3)/4=0, so 0.0. The y-axis draws
    // seven dashed grid lines, and its indicator labels are formatted with zero decimals.
    LineChart(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        data = lines,
        gridProperties = GridProperties(
            yAxisProperties = GridProperties.AxisProperties(
                lineCount = 7,
                style = strokeStyle
            )
        ),
        dividerProperties = DividerProperties(
            yAxisProperties = LineProperties(
                style = strokeStyle
            )
        ),
        // Round the largest value up to a multiple of 4
        maxValue = (data.maxOf { it.value } + 3) / 4 * 4.0,
        labelProperties = LabelProperties(
            enabled = true,
            labels = data.map { formatDate(it.date) },
            textStyle = TextStyle(
                color = Color.Gray,
            ),
            padding = 8.dp,
            rotation = LabelProperties.Rotation(degree = 0f)
        ),
        labelHelperProperties = LabelHelperProperties(enabled = false),
        indicatorProperties = HorizontalIndicatorProperties(
            textStyle = TextStyle(
                color = Color.Gray,
            ),
            position = IndicatorPosition.Horizontal.End,
            contentBuilder = { it.format(0) }
        )
    )
}

@Composable
private fun menuView(
    expanded: MutableState<Boolean>,
    selectedOption: MutableState<String>,
    options: List<String>,
    userInfoModel: UserInfoModel,
    modifier: Modifier = Modifier
) {
    // The Column holds the trigger row and the menu together, so DropdownMenu anchors to the
    // trigger and the offset drops it 5dp below.
    Column(
        modifier = modifier
    ) {
        // Tapping anywhere in the row opens the menu. The row is fixed at 120dp wide, and maxLines
        // = 1 keeps a long label from wrapping.
        Row(
            modifier = Modifier
                .clickable { expanded.value = true }
                .background(
                    Color.Gray.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .width(120.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                selectedOption.value,
                fontSize = 13.sp,
                maxLines = 1
            )
            Icon(
                imageVector = Icons.Outlined.ExpandMore,
                contentDescription = "选择",
                modifier = Modifier
                    .scale(1.1f)
                    .size(20.dp),
                tint = Color.Gray
            )
        }

        // Tapping outside closes the menu through onDismissRequest. The menu is 170dp wide, wider
        // than the 120dp trigger.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.width(170.dp),
            offset = DpOffset(0.dp, 5.dp),
            containerColor = Color.White
        ) {
            // The click logic assumes exactly two options: index 0 selects reading time, and any
            // other index is treated as options[1].
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        if (index == 0) {
                            // The label is set from options by position, not from the clicked
                            // item, so the text stays tied to the branch taken.
                            selectedOption.value = options[0]
                            userInfoModel.showReadingTimeData()
                        } else {
                            selectedOption.value = options[1]
                            userInfoModel.showReadingCntData()
                        }
                        expanded.value = false
                    }
                )

                // Only the first item is followed by a divider, which puts a single line between
                // the two entries and none after the last.
                if (index == 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 5.dp),
                        thickness = 2.dp,
                        color = Color.Gray.copy(alpha = 0.1f)
                    )
                }
            }
        }
    }
}

// Preview
@Composable
fun ChartViewPreview() {
    // This writes into the shared singleton, so the sample list replaces whatever recordData that
    // instance held.
    val userInfoModel = UserInfoModel.shared
    // remember keeps the same list across recompositions of the preview. Without it, each
    // recomposition would build and assign a fresh list.
    userInfoModel.recordData = remember {
        // Six of the seven values are 0 and yesterday's is 1, so the chart's maximum becomes
        // (1+3)/4*4.0 = 4.0 and the data is non-empty for maxOf.
        mutableStateListOf(
            RecordData(date = Date().addDays(-6), value = 0),
            RecordData(date = Date().addDays(-5), value = 0),
            RecordData(date = Date().addDays(-4), value = 0),
            RecordData(date = Date().addDays(-3), value = 0),
            RecordData(date = Date().addDays(-2), value = 0),
            RecordData(date = Date().addDays(-1), value = 1),
            RecordData(date = Date(), value = 0)
        )
    }

    // This is called after the assignment above, so the chart reads the sample list.
    ChartView()
}
