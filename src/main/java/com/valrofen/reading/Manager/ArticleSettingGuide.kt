/*
 * Key under which the settings-panel guide is marked finished in the saved guide map.
 */
package com.valrofen.reading.Manager

object ArticleSettingGuide {
    // 设置面板指南
    const val ARTICLE_SETTING_GUIDE = "article_setting_guide"
}
