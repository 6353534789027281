/*
 * Overlays up to four floating alerts in the top-start corner, one for each flag on the shared
 * NoticeViewModel. Each alert is emitted only while its flag is true. Its onDismiss clears that
 * same flag, so dismissing an alert removes it.
 */
package com.valrofen.reading.View

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valrofen.reading.Dal.NoticeViewModel
import com.valrofen.reading.Util.FloatingAlertView

@Composable
fun NoticeView(modifier: Modifier = Modifier) {
    val noticeViewModel = NoticeViewModel.shared

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The flag is read twice. The if decides whether the alert is composed at all, and
        // isPresented receives the same value, which is always true wherever it is reached.
        if (noticeViewModel.isShowAudioNotReady) {
            FloatingAlertView(
                text = "本篇文章朗读还没就绪TT",
                isPresented = noticeViewModel.isShowAudioNotReady,
                onDismiss = { noticeViewModel.isShowAudioNotReady = false }
            )
        }

        if (noticeViewModel.isShowWorkInProgress) {
            FloatingAlertView(
                text = "功能开发中，敬请期待",
                isPresented = noticeViewModel.isShowWorkInProgress,
                onDismiss = { noticeViewModel.isShowWorkInProgress = false }
            )
        }

        if (noticeViewModel.isShowReadingTimeNotEnough) {
            FloatingAlertView(
                text = "阅读时间太短了，请认真阅读哦",
                isPresented = noticeViewModel.isShowReadingTimeNotEnough,
                onDismiss = { noticeViewModel.isShowReadingTimeNotEnough = false }
            )
        }

        // The flags are independent, so several alerts can be composed at once.
        if (noticeViewModel.isShowLoginFinished) {
            FloatingAlertView(
                text = "登录成功",
                isPresented = noticeViewModel.isShowLoginFinished,
                onDismiss = { noticeViewModel.isShowLoginFinished = false }
            )
        }
    }
}
