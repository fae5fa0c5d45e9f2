/*
 * One labelled row pairing a mine value with its server value.
 */
package com.renmefen.mobile.data

data class ConflictRow(val label: String, val mine: String, val server: String)
