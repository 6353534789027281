/*
 * Compose modifiers for three effects: a click that briefly shrinks the element, a grid of dots
 * drawn behind content, and underlines under annotated ranges of text. They work independently.
 * drawUnderlines needs the TextLayoutResult of the same text it decorates, and it draws nothing
 * while that result is null.
 */
package com.valrofen.reading.Util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.clickScaleAnimation(
    scale: Float = 0.92f,
    duration: Int = 150,
    onClick: () -> Unit = {}
) = composed {
    // Set to true on click and reset by the animation's finishedListener, so one click shrinks the
    // element to scale and then animates it back to 1.
    var pressed by remember { mutableStateOf(false) }

    val animatedScale by animateFloatAsState(
        targetValue = if (pressed) scale else 1f,
        animationSpec = tween(duration),
        finishedListener = { pressed = false },
        label = "clickScaleAnimation"
    )

    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on onClick, so a new lambda gives a new action. The indication is null, which leaves
    // the scale change as the only press feedback.
    val clickAction = remember(onClick) {
        {
            pressed = true
            onClick()
        }
    }

    this
        .scale(animatedScale)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = clickAction
        )
}
fun Modifier.dottedBackground(
    dotColor: Color = Color.Gray.copy(alpha = 0.2f),
    dotRadius: Dp = 1.dp,
    spacing: Dp = 12.dp
): Modifier = then(
    Modifier.drawWithCache {
        // 在 DrawFactory 中缓存像素值，避免重复计算
        val dotRadiusPx = dotRadius.toPx()
        val spacingPx = spacing.toPx()

        onDrawBehind {
            val width = size.width
            val height = size.height
            // Spacing is cut down to whole pixels. For example, 12.dp at density 2.5 gives 30 px,
            // so dots fall at 30, 60 and 90, with none on the left or top edge. Spacing must be at
            // least 1 px, because a step of 0 throws.
            val step = spacingPx.toInt()

            // 绘制点
            for (x in step until width.toInt() step step) {
                for (y in step until height.toInt() step step) {
                    drawCircle(
                        color = dotColor,
                        radius = dotRadiusPx,
                        center = Offset(x.toFloat(), y.toFloat())
                    )
                }
            }
        }
    }
)

fun Modifier.drawUnderlines(
    annotatedString: AnnotatedString,
    layoutResult: TextLayoutResult?,
    tag: String = "underline",                    // 自定义标签，可用于不同类型
    getColor: (String) -> Color,                  // 根据标注内容返回下划线颜色
    thickness: Float = 6f,                        // 下划线粗细
    isDashed: Boolean = false                     // 是否使用虚线
): Modifier = this.drawBehind {
    if (layoutResult == null) return@drawBehind

    val pathEffect = if (isDashed) PathEffect.dashPathEffect(floatArrayOf(20f, 15f), 0f) else null

    // Collects every annotation with this tag across the whole string, and range.item is the value
    // passed to getColor.
    val underlineAnnotations = annotatedString.getStringAnnotations(tag, 0, annotatedString.length)

    underlineAnnotations.forEach { range ->
        val color = getColor(range.item)
        // A transparent color means skip, so a caller can leave some tagged ranges without an
        // underline.
        if (color == Color.Transparent) return@forEach

        val startLine = layoutResult.getLineForOffset(range.start)
        val endLine = layoutResult.getLineForOffset(range.end)

        for (line in startLine..endLine) {
            val lineStart = layoutResult.getLineStart(line)
            val lineEnd = layoutResult.getLineEnd(line, visibleEnd = false)

            val lineDrawStart = if (range.start >= lineStart) {
                layoutResult.getHorizontalPosition(range.start, usePrimaryDirection = true)
            } else {
                layoutResult.getLineLeft(line)
            }

            val lineDrawEnd = if (range.end <= lineEnd) {
                layoutResult.getHorizontalPosition(range.end, usePrimaryDirection = true)
            } else {
                layoutResult.getLineRight(line)
            }

            // The 4 is in pixels, not dp, so the gap below the baseline does not scale with
            // density.
            val underlineY = layoutResult.getLineBaseline(line) + 4f  // 稍微往下偏移一点

            drawLine(
                color = color,
                start = Offset(lineDrawStart, underlineY),
                end = Offset(lineDrawEnd, underlineY),
                strokeWidth = thickness,
                pathEffect = pathEffect,
                cap = StrokeCap.Round
            )
        }
    }
}
