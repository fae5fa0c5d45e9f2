/*
 * True exactly when value differs from fg; equal booleans give false.
 */
package com.renmefen.mobile.data

private fun newsSwitchValue(fg: Boolean, value: Boolean): Boolean = value != fg
