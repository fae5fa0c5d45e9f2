package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.pim.PimProductItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fills the line from the picked catalog product, then refreshes price, VAT and unit
// from the customer-specific tariff when a customer and repository are available.
private fun pickProduct(
    customerUuid: String?,
    repo: InterventionRepository?,
    scope: CoroutineScope,
    pimProductId: MutableState<Long?>,
    productSku: MutableState<String?>,
    productName: MutableState<String>,
    productQuery: MutableState<String>,
    productHits: MutableState<List<PimProductItem>>,
    unitPrice: MutableState<String>,
    priceLoading: MutableState<Boolean>,
    quantity: MutableState<String>,
    taxRate: MutableState<String>,
    unit: MutableState<String>,
    p: PimProductItem,
) {
    pimProductId.value = p.id
    productSku.value = p.sku
    productName.value = p.name ?: ""
    productQuery.value = ""
    productHits.value = emptyList()
    // The catalog price shows at once; a product without one starts at 0.
    unitPrice.value = fmtNum(p.priceHt ?: 0.0)
    val cu = customerUuid
    val r = repo
    if (cu != null && r != null) {
        scope.launch {
            priceLoading.value = true
            // A failed lookup yields null and leaves the catalog price in place.
            val price = runCatching {
                // An unparseable quantity prices the line as one unit.
                r.productPrice(p.id, cu, parseNum(quantity.value) ?: 1.0)
            }.getOrNull()
            if (price != null) {
                // Only fields the tariff returns overwrite the catalog values.
                price.unitPriceHt?.let { unitPrice.value = fmtNum(it) }
                price.taxRate?.let { taxRate.value = fmtNum(it) }
                price.unit?.let { unit.value = it }
            }
            // Cleared after both a successful and a failed lookup.
            priceLoading.value = false
        }
    }
}

internal fun itemLabel(
    schema: ServerFormSchema?,
    row: Map<String, Any?>,
    key: String,
    fallback: String,
): String = schema?.labelWithMark("items.$key", fallback, row) ?: fallback

/**
 * Without a schema the new input is kept unchanged.
 */
internal fun itemClip(
    schema: ServerFormSchema?,
    key: String,
    old: String,
    s: String,
): String = schema?.clip("items.$key", old, s) ?: s
