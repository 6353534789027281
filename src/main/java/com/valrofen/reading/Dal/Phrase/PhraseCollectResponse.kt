/*
 * Models the decoded page body, whose items sit under the phrase_collect key.
 */
package com.valrofen.reading.Dal.Phrase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhraseCollectResponse(
    @SerialName("phrase_collect") val phraseCollect: List<PhraseCollectItem>
)
