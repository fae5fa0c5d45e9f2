/*
 * Draws a customer's addresses as tappable rows whose subtitle ends in a route link that opens a
 * maps app, with optional edit and delete buttons and an optional add button below. Nothing is
 * changed here directly: edit and create write a flag and the address (or null) into
 * addressEditState, and delete stores a confirmation text and a suspend action in
 * pendingDeleteState. Other code runs that action with a CustomerManageRepository, and the action
 * then updates detailState. Calling the instance as a function must happen inside composition,
 * since invoke is composable.
 */
package com.renmefen.mobile.ui.customers

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.util.MapsLauncher

// Address rows of the customer detail screen, with their edit and delete actions and an "add" button.
internal class CustomerAddressesContent(
    private val addresses: List<CustomerAddress>,
    private val addrCreate: Boolean,
    private val addrUpdate: Boolean,
    private val addrDelete: Boolean,
    private val detail: CustomerDetail,
    private val uuid: String,
    private val reader: CustomerReadRepository,
    private val detailState: MutableState<CustomerDetail?>,
    private val tabCanState: MutableState<Map<String, Map<String, Boolean>>>,
    private val store: AuthStore,
    private val context: Context,
    private val addressEditState: MutableState<Pair<Boolean, CustomerAddress?>>,
    private val errorState: MutableState<String?>,
    private val pendingDeleteState: MutableState<Pair<String, suspend (CustomerManageRepository) -> Unit>?>,
) {
    @Composable
    operator fun invoke() {
        // The index is kept only to decide whether a divider follows the row.
        addresses.forEachIndexed { index, address ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1.0f),
                ) {
                    // Every address given here must have a non-null line, or the `!!` throws
                    // during composition.
                    ContactLine(
                        Icons.Filled.Place,
                        address.line!!,
                        buildString {
                            // A blank label counts as absent. For example, label "Bureau" on the
                            // default address gives "Bureau · par défaut · Itinéraire", and a
                            // blank label on a non-default address gives only "Itinéraire".
                            address.label?.let {
                                it.takeIf { v -> v.isNotBlank() }
                            }?.also { element ->
                                append(element)
                            }
                            // isDefault is nullable, and null is handled the same as false.
                            if (address.isDefault == true) {
                                if (isNotEmpty()) {
                                    append(" · ")
                                }
                                append("par défaut")
                            }
                            if (isNotEmpty()) {
                                append(" · ")
                            }
                            append("Itinéraire")
                        },
                        remember(context, detail, address) {
                            {
                                // The click lambda is remembered per context, detail and address,
                                // so it always opens the route for the row's current values.
                                openMapsFor(
                                    context = context,
                                    detail = detail,
                                    address = address,
                                )
                            }
                        },
                    )
                }
                // Rows whose address has no id get no edit button, even when addrUpdate is true.
                if (addrUpdate && address.id != null) {
                    IconButton(
                        onClick =
                            remember(address) {
                                {
                                    // The pair's first value opens the editor and its second names
                                    // the address to edit; the add button sends null instead.
                                    addressEditState.value = true to address
                                }
                            },
                    ) {
                        Icon(Icons.Filled.Edit, contentDescription = null)
                    }
                }
                if (addrDelete && address.id != null) {
                    IconButton(
                        onClick =
                            remember(detail, uuid, address, reader, detailState, tabCanState, store) {
                                {
                                    // The action captures uuid and this address's id at click
                                    // time. The local list is filtered only after deleteAddress
                                    // returns, so the row stays on screen until the server call
                                    // succeeds.
                                    val deleteAction: suspend (CustomerManageRepository) -> Unit = { manage ->
                                        manage.deleteAddress(uuid, address.id!!)
                                        // The shown detail drops the deleted address; a failure
                                        // propagates to the code that runs the action.
                                        detailState.value = detailState.value?.copy(
                                            addresses = detailState.value?.addresses?.filterNot { it.id == address.id },
                                        )
                                    }
                                    // Only the confirmation prompt and its action are stored; the
                                    // address stays in place until other code runs the action.
                                    pendingDeleteState.value = "Supprimer cette adresse ?" to deleteAction
                                }
                            },
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = null)
                    }
                }
            }
            // Dividers go only between rows, indented by 46.dp; three addresses give two dividers.
            if (index < addresses.lastIndex) {
                KrmDivider(
                    indent = 46.dp,
                )
            }
        }
        if (addrCreate) {
            // A full-width divider separates the list from the add button, and it is left out when
            // there are no addresses.
            if (addresses.isNotEmpty()) {
                KrmDivider()
            }
            Box(
                modifier =
                    Modifier.padding(10.dp),
            ) {
                KrmSecondaryButton(
                    text = "Ajouter une adresse",
                    icon = Icons.Filled.Add,
                    onClick =
                        remember {
                            {
                                // A null address asks the shared editor to create a new address
                                // rather than edit one.
                                addressEditState.value = true to null
                            }
                        },
                )
            }
        }
    }

    companion object {
        /**
         * Kept in the companion so it uses only its arguments: it forwards the customer name and
         * the address line to MapsLauncher.open, along with two null arguments.
         */
        private fun openMapsFor(
            context: Context,
            detail: CustomerDetail,
            address: CustomerAddress,
        ) {
            MapsLauncher.open(
                context,
                null,
                null,
                detail.name,
                address.line,
            )
        }
    }
}
