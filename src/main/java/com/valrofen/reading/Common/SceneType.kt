/*
 * Enum of two scenes, each paired with a lowercase raw string.
 */
package com.valrofen.reading.Common

enum class SceneType(val rawValue: String) {
    ArticlesFeed("articles_feed"),
    FYP("fyp")
}
