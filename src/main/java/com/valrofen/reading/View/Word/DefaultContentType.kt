package com.valrofen.reading.View.Word

/**
 * Gives every item the same null content type, so all rows share one type.
 */
object DefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
