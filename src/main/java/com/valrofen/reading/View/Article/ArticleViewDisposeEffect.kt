package com.valrofen.reading.View.Article

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.valrofen.reading.Manager.DeviceManager

class articleViewDisposeEffectView(
    private val observer: LifecycleEventObserver,
    private val activeIndex: Int,
    private val dm: DeviceManager,
    private val articleId: Int,
    private val activePIndex: MutableIntState
): DisposableEffectResult {

    /**
     * Runs when the effect leaves composition. It stops observing process lifecycle events, then
     * may store the reading position.
     */
    override fun dispose() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        // The paragraph index is saved only when activeIndex is negative.
        if (activeIndex < 0) {
            dm.userDefaultManager.saveArticlePIndex(
                articleId, activePIndex.intValue
            )
        }
    }
}
