package com.renmefen.mobile.data

import com.squareup.moshi.JsonQualifier

/**
 * Marker annotation for Double fields that may arrive as a JSON number or
 * as a JSON string; read by [FlexibleDoubleAdapter].
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class FlexibleDouble
