package com.renmefen.mobile.ui.affaires

import java.util.concurrent.ConcurrentHashMap

/** Mémoire du CAN par affaire, partagée entre les écrans de l'affaire.
 *  Poser null retire l'entrée. */
object AffaireCanMemo {
    private val byUuid = ConcurrentHashMap<String, AffaireCan>()
    private val vatByUuid = ConcurrentHashMap<String, Double>()

    /** CAN mémorisé ; null = pas (encore) chargé. */
    fun get(uuid: String): AffaireCan? = byUuid[uuid]

    fun put(uuid: String, can: AffaireCan?) {
        // ConcurrentHashMap rejects null values, so null becomes a removal; get then returns null,
        // as if never loaded.
        if (can == null) {
            byUuid.remove(uuid)
        } else {
            byUuid[uuid] = can
        }
    }

    /** Taux de TVA mémorisé pour l'affaire. */
    fun vatRate(uuid: String): Double? = vatByUuid[uuid]

    fun putVatRate(uuid: String, rate: Double?) {
        if (rate == null) {
            vatByUuid.remove(uuid)
        } else {
            vatByUuid[uuid] = rate
        }
    }

    /** Reset de session. */
    internal fun clear() {
        // The two clears are not atomic together; a concurrent reader may briefly see a CAN
        // without its VAT rate.
        byUuid.clear()
        vatByUuid.clear()
    }
}
