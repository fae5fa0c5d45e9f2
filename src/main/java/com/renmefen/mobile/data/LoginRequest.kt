package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Corps de `POST api/v1/mobile/auth/login`. */
@JsonClass(generateAdapter = false)
data class LoginRequest(
    val email: String,
    val password: String,
)
