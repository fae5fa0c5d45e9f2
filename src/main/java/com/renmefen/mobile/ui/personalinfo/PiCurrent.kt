/*
 * Groups current address, family and bank data, and any part may be null.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PiCurrent(
    val address: PiAddress? = null,
    val family: PiFamily? = null,
    val bank: PiBank? = null,
)
