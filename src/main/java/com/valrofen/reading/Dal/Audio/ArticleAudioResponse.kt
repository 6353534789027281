/*
 * Serializable model whose only field maps the audio_url_list key to a list of strings.
 */
package com.valrofen.reading.Dal.Audio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleAudioResponse(
    @SerialName("audio_url_list") val audioUrlList: List<String>,
)
