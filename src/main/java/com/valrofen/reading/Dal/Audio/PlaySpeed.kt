/*
 * Fixed playback rates, each a multiplier with its on-screen label.
 */
package com.valrofen.reading.Dal.Audio

enum class PlaySpeed(val value: Float, val displayName: String) {
    VerySlow(0.6f,"0.6x "),
    Slow(0.8f,"0.8x "),
    Normal(1.0f,"1.0x "),
    Fast(1.2f,"1.2x "),
    VeryFast(1.4f,"1.4x "),
}
