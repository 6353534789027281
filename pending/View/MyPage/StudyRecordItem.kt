package com.valrofen.reading.View.MyPage

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager

internal class StudyRecordItem(
    private val dm: DeviceManager,
    private val mainViewModel: MainViewModel,
    private val viewStateModel: ViewStateModel
) {
    @Composable
    operator fun invoke(_scope: LazyItemScope) {
        // The item scope is unused; every record row gets the same 100 dp bottom padding below the
        // study record view.
        studyRecordView(dm, mainViewModel, viewStateModel, Modifier.padding(bottom = 100.dp))
    }
}
