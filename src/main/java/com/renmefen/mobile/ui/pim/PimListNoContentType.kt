/*
 * Content-type function that gives every item the same null type.
 */
package com.renmefen.mobile.ui.pim

private object PimListNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
