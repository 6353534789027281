/*
 * Serializable record of one article paragraph: its position, type and text.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.Serializable

@Serializable
data class Paragraph(val index:Int, val type:String, val content:String)
