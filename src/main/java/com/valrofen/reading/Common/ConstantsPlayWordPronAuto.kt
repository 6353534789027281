/*
 * Three string values for the auto-play setting: no_play, us and uk.
 */
package com.valrofen.reading.Common

object ConstantsPlayWordPronAuto {
    const val NO_PLAY = "no_play"
    const val US = "us"
    const val UK = "uk"
}
