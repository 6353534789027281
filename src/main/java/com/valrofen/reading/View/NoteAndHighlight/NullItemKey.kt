package com.valrofen.reading.View.NoteAndHighlight

// Default item key: no key for any item.
internal object NullItemKey : (Any) -> Any? {
    /**
     * Every item maps to null, so no item gets a key.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
