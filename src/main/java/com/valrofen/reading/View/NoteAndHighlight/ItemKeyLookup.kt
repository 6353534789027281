/*
 * Turns a per-highlight key function into a lookup by index over a fixed list of highlights.
 */
package com.valrofen.reading.View.NoteAndHighlight

import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight

internal class ItemKeyLookup(
    private val key: (UserHighlight) -> Any?,
    private val items: List<UserHighlight>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
