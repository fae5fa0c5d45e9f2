package com.renmefen.mobile.ui.communication

// Default key for lazy list items: no explicit key.
object NullItemKey : Function1<Any?, Nothing?> {

    /**
     * Returns null for every item, so items get no explicit key.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
