/*
 * Holds a sticky flag and a whole-second duration as one immutable value.
 */
package com.renmefen.mobile.data

data class BubblePlan(val sticky: Boolean, val seconds: Int)
