/*
 * Pairs a BellMode with an integer ring count as one value.
 */
package com.renmefen.mobile.data

data class BellStyle(val mode: BellMode, val rings: Int)
