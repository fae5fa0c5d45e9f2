/*
 * Wraps one Reception under the JSON key reception, null when absent.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReceptionResponse(val reception: Reception? = null)
