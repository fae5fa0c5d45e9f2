/*
 * Declares an empty class with no fields, constructors beyond the default, or methods.
 */
package com.renmefen.mobile.data

class `VatRateOptions$$ExternalSyntheticBackportWithForwarding0`
