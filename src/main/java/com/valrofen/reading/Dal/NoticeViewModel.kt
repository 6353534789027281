/*
 * Holds Compose-observable flags for four notices, shared through one process-wide instance so
 * reading composables recompose when a flag changes.
 */
package com.valrofen.reading.Dal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NoticeViewModel {

    companion object {
        val shared: NoticeViewModel = NoticeViewModel()
    }

    /**
     * All flags start false, and writes through these delegates notify Compose.
     */
    var isShowAudioNotReady by mutableStateOf(false)
    var isShowWorkInProgress by mutableStateOf(false)
    var isShowReadingTimeNotEnough by mutableStateOf(false)
    var isShowLoginFinished by mutableStateOf(false)

}
