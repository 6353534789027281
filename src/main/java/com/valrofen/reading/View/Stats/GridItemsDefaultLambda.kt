package com.valrofen.reading.View.Stats

import com.valrofen.reading.Dal.Stats.StarMapWord

/**
 * Maps every word to null, whatever its fields.
 */
object GridItemsDefaultLambda : Function1<StarMapWord, Nothing?> {
    override fun invoke(it: StarMapWord): Nothing? = null
}
