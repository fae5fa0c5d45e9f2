package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Data extracted from a supplier invoice */
@JsonClass(generateAdapter = false)
data class BuyingScanData(
    @Json(name = "invoice_number") val invoiceNumber: String? = null,
    @Json(name = "invoice_date")   val invoiceDate:   String? = null,
    @Json(name = "due_date")       val dueDate:       String? = null,
    @Json(name = "supplier_name")  val supplierName:  String? = null,
    @Json(name = "amount_ht")      val amountHt:      Double? = null,
    @Json(name = "tva_rate")       val tvaRate:       Double? = null,
    @Json(name = "amount_tva")     val amountTva:     Double? = null,
    @Json(name = "amount_ttc")     val amountTtc:     Double? = null,
    @Json(name = "payment_method") val paymentMethod: String? = null,
    val iban:   String?           = null,
    val bic:    String?           = null,
    val lines:  List<BuyingScanLine>? = null,
)
