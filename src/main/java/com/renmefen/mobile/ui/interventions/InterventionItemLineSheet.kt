/*
 * Shows a modal bottom sheet for adding or editing one intervention line, either a free text line
 * or a catalog (PIM) product, and hands the result to onSave as an InterventionItemInput. Every
 * field is held as text state, seeded once from existing, so the user can type partial numbers. On
 * each recomposition the sheet derives the line gross, the discount amount, a schema-shaped row
 * and its validation errors from that state. A debounced search feeds the product list, and
 * picking a product fills the fields and may fetch a customer price asynchronously. The two
 * helpers at the end route field labels and input clipping through the optional server schema.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDiscountPairFields
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.LineDiscount
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import com.renmefen.mobile.ui.pim.PimProductItem
import com.renmefen.mobile.ui.pim.PimRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Add / edit a single intervention line (free line or PIM product). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InterventionItemLineSheet(
    customerUuid: String?,
    existing: InterventionItemInput?,
    onDismiss: () -> Unit,
    onSave: (InterventionItemInput) -> Unit,
    schema: ServerFormSchema? = null,
) {
    // The session can be null, which leaves both repositories null; the product search and the
    // customer price lookup then do nothing.
    val appStore = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val session = appStore.session
    // Keyed on the session, so the repositories are rebuilt only when the session object changes.
    val repo = remember(session) { session?.let { InterventionRepository(it) } }
    val pimRepo = remember(session) { session?.let { PimRepository(it) } }

    // These remember calls have no key, so they read existing only on first composition; a
    // different existing passed while the sheet stays open does not reseed the fields.
    var type by remember { mutableStateOf(existing?.type ?: "free_line") }
    var pimProductId by remember { mutableStateOf(existing?.pimProductId) }
    var productSku by remember { mutableStateOf(existing?.productSku) }
    var productName by remember { mutableStateOf(existing?.productName ?: "") }
    var description by remember { mutableStateOf(existing?.description ?: "") }
    // Numbers are kept as text and parsed on demand. The defaults for a new line are quantity 1,
    // unit "u", price 0, VAT 20 and discount 0.
    var quantity by remember { mutableStateOf(fmtNum(existing?.quantity ?: 1.0)) }
    var unit by remember { mutableStateOf(existing?.unit ?: "u") }
    var unitPrice by remember { mutableStateOf(fmtNum(existing?.unitPriceHt ?: 0.0)) }
    var taxRate by remember { mutableStateOf(fmtNum(existing?.taxRate ?: 20.0)) }
    var discountPercent by remember { mutableStateOf(fmtNum(existing?.discountPercent ?: 0.0)) }
    // Discount amount as typed by the user (null = derived from the % field).
    var discountFixed by remember { mutableStateOf<String?>(null) }

    // Line gross HT and the discount amount derived from the percent.
    val srcQty = parseNum(quantity) ?: 0.0
    // Unparseable quantity or price counts as 0 here, so the gross and the derived discount fall
    // to 0 instead of failing.
    val srcPu = parseNum(unitPrice) ?: 0.0
    // For example, quantity "2" and price "15" give a gross of 30, which is the base for every
    // discount calculation below.
    val srcGross = srcQty * srcPu
    // The discount amount implied by the current percent, formatted as text. It fills the amount
    // field whenever the user has not typed an amount.
    val effDiscountFixed = LineDiscount.field(
        LineDiscount.amount(srcGross, "percent", parseNum(discountPercent)),
    )

    // The search text, and the hits it returned, shown only in product mode.
    var productQuery by remember { mutableStateOf("") }
    var productHits by remember { mutableStateOf(emptyList<PimProductItem>()) }

    // Debounced PIM search so each keystroke doesn't hit the API.
    LaunchedEffect(productQuery) {
        // Without a PIM repository (no session) the search never runs.
        val r = pimRepo ?: return@LaunchedEffect
        val q = productQuery.trim()
        // Fewer than two trimmed characters clears the hits without calling the API.
        if (q.length < 2) {
            productHits = emptyList()
            return@LaunchedEffect
        }
        // LaunchedEffect cancels the running coroutine when productQuery changes, so a keystroke
        // during this delay drops the earlier query. Only the text left after a pause reaches the
        // API.
        delay(appStore.runtime.searchDebounce)
        // Requests the first page sorted by name ascending. A failure or null items both yield an
        // empty list, so errors simply show no hits.
        productHits = runCatching { r.list(q, null, null, null, "name", "asc", 1).items ?: emptyList() }
            .getOrDefault(emptyList())
    }

    // Drives the "Tarif client…" loader while the customer price request runs.
    var priceLoading by remember { mutableStateOf(false) }
    // A local function closing over the sheet's state; each search hit calls it when clicked.
    fun pickProduct(item: PimProductItem) {
        pimProductId = item.id
        productSku = item.sku
        productName = item.name.orEmpty()
        // Clearing the query restarts the search effect, which empties the hits again because the
        // text is now too short.
        productQuery = ""
        productHits = emptyList()
        // Falls back to "u" when the product has no primary unit.
        unit = item.primaryUnit ?: "u"
        // Apply the product's VAT rate only when the product carries one.
        item.vatRate?.let { taxRate = fmtNum(it) }
        // Apply the customer's tariff price when a client is linked;
        // otherwise fall back to the catalog list price.
        if (customerUuid != null) {
            // Set before launching, so the loader appears in the same frame as the click.
            priceLoading = true
            scope.launch {
                // A null repo gives a successful null result, which falls through to the list
                // price. A thrown error skips onSuccess and leaves the unit price unchanged.
                runCatching { repo?.productPrice(item.id, customerUuid) }
                    .onSuccess { p ->
                        if (p?.unitPriceHt != null) {
                            unitPrice = fmtNum(p.unitPriceHt)
                            // Resets the typed discount amount so the amount field is derived
                            // again from the percent against the new gross.
                            discountFixed = null
                        } else if (item.listPriceHtUnit != null) {
                            unitPrice = fmtNum(item.listPriceHtUnit)
                            discountFixed = null
                        }
                    }
                // Runs after the request whether it succeeded or failed, so the loader always goes
                // away.
                priceLoading = false
            }
        } else if (item.listPriceHtUnit != null) {
            // Without a customer, the list price is applied at once, with no request.
            unitPrice = fmtNum(item.listPriceHtUnit)
            discountFixed = null
        }
    }

    // Row-level validation from the server form schema; the server message is shown inline.
    val row = buildMap<String, Any?> {
        // Keys match the server's item field names and values stay raw text. Product fields are
        // sent only for pim_product, otherwise the description.
        put("type", type)
        put("quantity", quantity)
        put("unit", unit)
        put("unit_price_ht", unitPrice)
        put("tax_rate", taxRate)
        put("discount_percent", discountPercent)
        if (type == "pim_product") {
            put("pim_product_id", pimProductId?.toString())
            put("product_sku", productSku)
            put("product_name", productName)
        } else put("description", description)
    }
    // Legacy structural checks (PIM needs a product, free line needs a description, numbers parse).
    val legacyReady = (if (type == "pim_product") pimProductId != null else description.isNotBlank()) &&
        parseNum(quantity) != null && unit.isNotBlank() && parseNum(unitPrice) != null && parseNum(taxRate) != null
    // The row is wrapped as items[0], and only errors for that row (keys "items.0.<field>") are
    // kept. Without a schema the map is empty.
    val schemaErrors = schema?.validate(mapOf("items" to listOf(row)))
        ?.filterKeys { it.startsWith("items.0.") }.orEmpty()
    // The save button is enabled only when both the local checks and the schema checks pass.
    val readyToSubmit = legacyReady && schemaErrors.isEmpty()
    // Server option labels for the type chips.
    val typeOptions = schema?.options("items.type", emptyList())?.takeIf { it.isNotEmpty() }?.toMap()

    // skipPartiallyExpanded opens the sheet at full height in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = KrmTheme.pageBackground,
    ) {
        // navigationBarsPadding and imePadding keep the content and the button above the system
        // bar and the keyboard.
        Column(
            modifier = Modifier.fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title switches on whether an existing line was passed.
                Text(
                    if (existing != null) "Modifier la ligne" else "Nouvelle ligne",
                    modifier = Modifier.weight(1f),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(17, FontWeight.Bold),
                )
                // The back arrow only dismisses; nothing is saved.
                IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = KrmTheme.Gray.g700) }
            }

            // Only this body scrolls; the header row above it stays fixed.
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
            ) {
                // Type chips — labels from the server schema (items.type options).
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Switching type keeps the values typed for the other type; only the fields of
                    // the selected type are saved. Labels fall back to French defaults when the
                    // schema gives none.
                    KrmChip(typeOptions?.get("free_line") ?: "Ligne libre", type == "free_line", onClick = { type = "free_line" })
                    KrmChip(typeOptions?.get("pim_product") ?: "Produit du catalogue", type == "pim_product", onClick = { type = "pim_product" })
                }

                if (type == "pim_product") {
                    // Each edit updates productQuery and restarts the debounced search effect.
                    KrmTextField("Rechercher un produit", productQuery, onValueChange = { productQuery = it }, placeholder = "Nom ou référence…")
                    productHits.forEach { item ->
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(KrmTheme.cardBackground)
                                .clickable { pickProduct(item) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            // Falls back to "Produit #<id>" when the product name is missing or
                            // blank.
                            Text(item.name?.takeIf { it.isNotBlank() } ?: "Produit #${item.id}", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
                            item.sku?.takeIf { it.isNotBlank() }?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
                        }
                    }
                    // Confirms the picked product, with its SKU in parentheses when one is
                    // present.
                    if (productName.isNotBlank()) {
                        Text(
                            "Sélectionné : $productName${productSku?.takeIf { s -> s.isNotBlank() }?.let { s -> " ($s)" }.orEmpty()}",
                            color = krmPrimary,
                            style = KrmTheme.font(13.5, FontWeight.Medium),
                        )
                    }
                    if (priceLoading) {
                        com.renmefen.mobile.ui.components.KrmLoading(message = "Tarif client…")
                    }
                    // Warns that without a customer only the catalog price can be applied.
                    if (customerUuid == null) {
                        Text(
                            "Choisissez d'abord un client pour appliquer son tarif.",
                            color = KrmTheme.Gray.textMuted,
                            style = KrmTheme.captionFont,
                        )
                    }
                } else {
                    // The label can carry the schema's mark, and itemClip lets the schema limit
                    // what is accepted on each edit.
                    KrmTextField(
                        itemLabel(schema, row, "description", "Description"),
                        description,
                        onValueChange = { description = itemClip(schema, "description", description, it) },
                        placeholder = "Ex. Dépannage chaudière",
                        singleLine = false,
                        minLines = 2,
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Changing quantity changes the gross, so the typed amount is dropped. The
                    // percent stays fixed and the amount is derived again.
                    KrmTextField(
                        itemLabel(schema, row, "quantity", "Quantité"),
                        quantity,
                        onValueChange = { quantity = it; discountFixed = null },
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Decimal,
                    )
                    // The unit is clipped by the schema, like the description.
                    KrmTextField(
                        itemLabel(schema, row, "unit", "Unité"),
                        unit,
                        onValueChange = { unit = itemClip(schema, "unit", unit, it) },
                        modifier = Modifier.weight(1f),
                        placeholder = "h, u, pcs…",
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Same rule as quantity: a new price changes the gross, so the amount is
                    // derived again from the percent.
                    KrmTextField(
                        itemLabel(schema, row, "unit_price_ht", "Prix unitaire HT"),
                        unitPrice,
                        onValueChange = { unitPrice = it; discountFixed = null },
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Decimal,
                    )
                    // VAT plays no part in the discount, so the amount is left alone.
                    KrmTextField(
                        itemLabel(schema, row, "tax_rate", "TVA %"),
                        taxRate,
                        onValueChange = { taxRate = it },
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Decimal,
                    )
                }

                // Remise % ↔ montant: editing the amount derives the percent.
                KrmDiscountPairFields(
                    pctText = discountPercent,
                    amtText = discountFixed ?: effDiscountFixed,
                    enabled = true,
                    onChange = { anchor, v ->
                        if (anchor == "percent") {
                            // A percent edit becomes the source of truth; clearing the amount
                            // makes the shown amount follow the percent.
                            discountPercent = v
                            discountFixed = null
                        } else {
                            // Montant HT: clamp + deduce the percent (capped at the gross).
                            discountFixed = v
                            // An unparseable amount counts as 0. The amount is capped at the gross
                            // before the percent is derived, while the field keeps the text
                            // exactly as typed.
                            val amt = parseNum(v) ?: 0.0
                            discountPercent = LineDiscount.field(
                                LineDiscount.percentFromAmount(minOf(amt, srcGross), srcGross),
                            )
                        }
                    },
                )
                // Net unit price and line total once a discount applies.
                val pctAmt = LineDiscount.amount(srcGross, "percent", parseNum(discountPercent))
                // Recomputed from the percent, which also holds the derived value after an amount
                // edit. The net summary appears only when a discount actually applies.
                if (pctAmt > 0) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("PU HT net ", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                        // The undiscounted unit price is struck through, with the net price after
                        // it.
                        Text(
                            interventionFmtMoney(parseNum(unitPrice)),
                            color = KrmTheme.Gray.textMuted,
                            style = KrmTheme.captionFont.copy(textDecoration = TextDecoration.LineThrough),
                        )
                        // Passes the unit price with the gross before and after the discount, so
                        // netUnit can scale the unit price in that proportion.
                        Text(
                            "  ${interventionFmtMoney(LineDiscount.netUnit(parseNum(unitPrice), srcGross, srcGross - pctAmt))}",
                            color = KrmTheme.Gray.g800,
                            style = KrmTheme.font(12.5, FontWeight.SemiBold),
                        )
                        Spacer(Modifier.weight(1f))
                        // The line total HT is the gross minus the discount, rounded to two
                        // decimals.
                        Text(
                            "Total HT ${interventionFmtMoney(LineDiscount.round2(srcGross - pctAmt))}",
                            color = KrmTheme.Gray.g800,
                            style = KrmTheme.font(12.5, FontWeight.SemiBold),
                        )
                    }
                }

                // Shows only the first error whose field is non-blank in the row. Blank fields
                // show no red text yet still keep the button disabled.
                schemaErrors.entries.firstOrNull { e ->
                    val field = e.key.removePrefix("items.0.")
                    !ServerFormValues.text(row[field]).isNullOrBlank()
                }?.let { e ->
                    Text(
                        e.value.removePrefix("Ligne 1 — "),
                        color = KrmTheme.danger,
                        style = KrmTheme.captionFont,
                    )
                }

                // Builds the line from the text state. Fields of the type not chosen are saved as
                // null. The fallbacks (quantity 1, price 0, VAT 0) only apply if parsing fails
                // despite the enabled check. The discount is clamped to 0..100 and rounded to two
                // decimals, so "150" is saved as 100.
                KrmPrimaryButton(
                    if (existing != null) "Enregistrer" else "Ajouter",
                    icon = Icons.Filled.Add,
                    enabled = readyToSubmit,
                    onClick = {
                        val finalType = type
                        val finalProductId = if (finalType == "pim_product") pimProductId else null
                        val finalSku = if (finalType == "pim_product") productSku else null
                        val finalName = if (finalType == "pim_product") productName.trim().ifBlank { null } else null
                        val finalDescription = if (finalType == "free_line") description.trim().ifBlank { null } else null
                        val finalQuantity = parseNum(quantity) ?: 1.0
                        val finalUnit = unit.trim()
                        val finalUnitPrice = parseNum(unitPrice) ?: 0.0
                        val finalTaxRate = parseNum(taxRate) ?: 0.0
                        val finalDiscount = LineDiscount.round2((parseNum(discountPercent) ?: 0.0).coerceIn(0.0, 100.0))
                        onSave(
                            InterventionItemInput(
                                type = finalType,
                                pimProductId = finalProductId,
                                productSku = finalSku,
                                productName = finalName,
                                description = finalDescription,
                                quantity = finalQuantity,
                                unit = finalUnit,
                                unitPriceHt = finalUnitPrice,
                                taxRate = finalTaxRate,
                                discountPercent = finalDiscount,
                            )
                        )
                    },
                )
                // Leaves a little room below the button at the end of the scroll.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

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
    // Fills the product fields from p and sets the price from p.priceHt (0 when null) at once.
    // With both a customer and a repository, it then requests the customer price for the current
    // quantity.
    pimProductId.value = p.id
    productSku.value = p.sku
    productName.value = p.name ?: ""
    productQuery.value = ""
    productHits.value = emptyList()
    unitPrice.value = fmtNum(p.priceHt ?: 0.0)
    val cu = customerUuid
    val r = repo
    if (cu != null && r != null) {
        scope.launch {
            // Set inside the coroutine, just before the request starts.
            priceLoading.value = true
            val price = runCatching {
                // The quantity is sent as parsed text, or 1 when it cannot be parsed. Any failure
                // yields null and keeps the catalog values.
                r.productPrice(p.id, cu, parseNum(quantity.value) ?: 1.0)
            }.getOrNull()
            if (price != null) {
                // Each field is overwritten only when the response carries it, so a partial
                // response keeps the other catalog values.
                price.unitPriceHt?.let { unitPrice.value = fmtNum(it) }
                price.taxRate?.let { taxRate.value = fmtNum(it) }
                price.unit?.let { unit.value = it }
            }
            // Cleared once the request finishes, whatever its outcome.
            priceLoading.value = false
        }
    }
}

/**
 * Looks up the label under "items.<key>" and passes the row so the schema can decide the label's
 * mark. Without a schema, or on a null result, the fallback is used.
 */
internal fun itemLabel(
    schema: ServerFormSchema?,
    row: Map<String, Any?>,
    key: String,
    fallback: String,
): String = schema?.labelWithMark("items.$key", fallback, row) ?: fallback

/**
 * The schema sees both the old and the new text under "items.<key>" and returns the text to keep.
 * Without a schema, the new text is accepted as is.
 */
internal fun itemClip(
    schema: ServerFormSchema?,
    key: String,
    old: String,
    s: String,
): String = schema?.clip("items.$key", old, s) ?: s
