/*
 * Login response payload: a token plus an optional user, with Moshi code generation turned off.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LoginData(
    val user: UserDto?,
    val token: String,
)
