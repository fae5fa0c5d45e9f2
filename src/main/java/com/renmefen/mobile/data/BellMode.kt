/*
 * Enumerates five bell display modes, from a dot to a fixed ring.
 */
package com.renmefen.mobile.data

enum class BellMode { DOT, HALO_ONCE, PULSE, BLINK, FIXED_RING }
