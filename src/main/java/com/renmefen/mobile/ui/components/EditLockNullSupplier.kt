/*
 * Singleton no-argument function object that returns null on every call.
 */
package com.renmefen.mobile.ui.components

internal object EditLockNullSupplier : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
