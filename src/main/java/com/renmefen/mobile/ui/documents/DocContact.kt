/*
 * Contact name and email read from JSON; either may be null.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocContact(val name: String?, val email: String?)
