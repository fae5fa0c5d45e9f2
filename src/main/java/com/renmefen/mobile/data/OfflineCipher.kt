package com.renmefen.mobile.data

/** Zapečetění a otevření offline dat. */
interface OfflineCipher {
    fun seal(plain: ByteArray): ByteArray

    /** null = nedá se rozšifrovat. */
    fun open(sealed: ByteArray): ByteArray?
}
