/*
 * Holds a warehouse reference whose id, code and name may each be null or absent.
 */
package com.renmefen.mobile.ui.stock

import com.squareup.moshi.JsonClass

/**
 * Moshi generates no adapter class for this type at compile time.
 */
@JsonClass(generateAdapter = false)
data class StockWarehouseRef(val id: Long? = null, val code: String? = null, val name: String? = null)
