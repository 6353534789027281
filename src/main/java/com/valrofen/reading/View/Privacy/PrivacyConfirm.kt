/*
 * Keeps one compile-time string constant inside a singleton object.
 */
package com.valrofen.reading.View.Privacy

object PrivacyConfirm {
    const val PRIVACY_CONFIRM: String = "privacy_confirm"
}
