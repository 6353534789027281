/*
 * Tracks which article user guides are still unfinished and exposes the current one as Compose
 * state. loadGuides filters articleGuides against the finished map stored in userDefaultManager
 * and restarts at the first remaining guide. finishCurrentGuide saves the current guide as
 * finished and moves to the next one. The settings-panel guide has its own flag, and
 * resetAllGuides clears all saved progress and reloads.
 */
package com.valrofen.reading.Manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ArticleGuideManager {
    companion object {
        val shared = ArticleGuideManager()
    }

    val dm = DeviceManager.shared
    var unfinishedGuides: List<String> = emptyList()

    var currentGuideIndex by mutableIntStateOf(0)
    var currentGuide by mutableStateOf("")
    var settingGuideFinished by mutableStateOf(false)

    init {
        loadGuides()
    }

    fun isLastGuide(): Boolean {
        // With an empty list, size - 1 is -1, so this is false while the index is 0.
        return currentGuideIndex == unfinishedGuides.size - 1
    }

    fun loadGuides() {
        unfinishedGuides = articleGuides.filter {
            dm.userDefaultManager.finishedArticleUserGuides[it] != true
        }
        currentGuideIndex = 0
        // An empty string means no guide remains, and finishCurrentGuide then does nothing.
        currentGuide = unfinishedGuides.getOrNull(0) ?: ""
        settingGuideFinished = dm.userDefaultManager.finishedArticleUserGuides.getOrDefault(ArticleSettingGuide.ARTICLE_SETTING_GUIDE, false)
    }

    fun finishCurrentGuide() {
        if (currentGuide.isEmpty()) return
        // Builds a new map and assigns it through the property setter instead of changing the map
        // that was read.
        val map = dm.userDefaultManager.finishedArticleUserGuides.toMutableMap()
        map[currentGuide] = true
        dm.userDefaultManager.finishedArticleUserGuides = map
        // After the last guide the index equals the list size, where getOrNull yields "", so the
        // current guide becomes empty.
        currentGuideIndex++
        currentGuide = unfinishedGuides.getOrNull(currentGuideIndex) ?: ""
    }

    fun finishSettingGuide() {
        if (settingGuideFinished) return
        val map = dm.userDefaultManager.finishedArticleUserGuides.toMutableMap()
        map[ArticleSettingGuide.ARTICLE_SETTING_GUIDE] = true
        dm.userDefaultManager.finishedArticleUserGuides = map
        settingGuideFinished = true
    }

    fun resetAllGuides() {
        dm.userDefaultManager.finishedArticleUserGuides = emptyMap()
        loadGuides()
    }
}
