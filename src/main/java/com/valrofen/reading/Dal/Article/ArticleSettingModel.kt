/*
 * Holds the reader's display settings as Compose state, loaded once from the user-default store
 * when the shared instance is built. Each update method writes the new value both to the state and
 * to that store, so the two stay in step.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily

import com.valrofen.reading.Common.ConstantsFontSize
import com.valrofen.reading.Common.appFontsMap
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.IUserDefaultManager

/**
 * 文章设置界面的页面状态管理
 */
class ArticleSettingModel {
    companion object {
        /**
         * One instance for the app; its starting values are read from the store on first access.
         */
        val shared = ArticleSettingModel()
    }

    private val udm: IUserDefaultManager = DeviceManager.shared.userDefaultManager

    var isShowMenu: Boolean by mutableStateOf(false)
    var isShowFontPicker: Boolean by mutableStateOf(false)
    var fontSizeOffset by mutableIntStateOf(udm.fontSizeOffset)
    /**
     * Derived from the offset at construction; for an offset of 2 this is NORMAL + 2. It changes
     * again only through updateFontSizeOffset, not when fontSizeOffset is assigned directly.
     */
    var fontSize by mutableIntStateOf(ConstantsFontSize.NORMAL + fontSizeOffset)
    var translateFontSize by mutableIntStateOf(ConstantsFontSize.TRANSLATE_NORMAL + fontSizeOffset)
    var font: String by mutableStateOf(udm.font)
    /**
     * A font name missing from appFontsMap falls back to FontFamily.Default.
     */
    var fontFamily: FontFamily by mutableStateOf(appFontsMap.getOrDefault(font, FontFamily.Default))
    var playWordPronAuto: String by mutableStateOf(udm.playWordPronAuto)
    var isTranslationCovered by mutableStateOf(udm.isTranslationCovered)
    /**
     * Uses the same bases as the initializers above (NORMAL and TRANSLATE_NORMAL), so sizes do not
     * jump after the first update.
     */
    fun updateFontSizeOffset(value: Int) {
        fontSizeOffset = value
        udm.fontSizeOffset = value
        fontSize = ConstantsFontSize.NORMAL + fontSizeOffset
        translateFontSize = ConstantsFontSize.TRANSLATE_NORMAL + fontSizeOffset
    }
    /**
     * Stores the name as given and recomputes fontFamily from it, with the same fallback as the
     * initializer.
     */
    fun updateFont(value: String) {
        font = value
        udm.font = value
        fontFamily = appFontsMap.getOrDefault(font, FontFamily.Default)

    }
    fun updatePlayWordPronAuto(value: String) {
        playWordPronAuto = value
        udm.playWordPronAuto = value
    }

    fun updateIsTranslationCovered(value: Boolean) {
        isTranslationCovered = value
        udm.isTranslationCovered = value
    }
}
