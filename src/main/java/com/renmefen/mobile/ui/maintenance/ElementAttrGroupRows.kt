/*
 * Renders the rows of one attribute group as a Compose call, walking the group's attributes in
 * order and choosing one row per attribute. Image attributes get an upload row whose callback
 * hands the picked bytes to uploadImage together with the shared upload, detail, edit-denied and
 * error states. Other attributes show an input while the shared editing flag is set, writing each
 * change into the edits map under the attribute code. When the flag is not set they show a
 * read-only label and value. The edits map and every MutableState field come from the caller, so
 * pending values and upload status are shared with whoever owns them.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Rows of one attribute group: image attributes, editable fields while editing,
 * and read-only label/value rows otherwise, separated by dividers.
 */
internal class ElementAttrGroupRows(
    private val group: ElementAttrGroupDto,
    private val repository: MaintenanceRepository,
    private val canPhoto: Boolean,
    private val store: AuthStore,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val appContext: Context,
    private val uploadingCode: MutableState<String?>,
    private val detail: MutableState<MaintElementDetailDto?>,
    private val editDenied: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val editing: MutableState<Boolean>,
    private val edits: SnapshotStateMap<String, String>,
) {
    /**
     * Invoking the instance composes the rows, so it must be called from composable code. A null
     * attribute list renders nothing.
     */
    @Composable
    operator fun invoke() {
      val attributes = group.attributes
      val attrs = attributes ?: emptyList<ElementAttrDto>()
      var index = 0
      for (attr in attrs) {
        // The index is taken before the increment, so the first attribute gets 0. It is used only
        // to decide where dividers go.
        val listIndex = index++
        if (attr.isImage) {
          // The row shows as busy only while the shared uploadingCode holds this attribute's own
          // code.
          val isUploading = uploadingCode.value == attr.code
          // The callback survives recomposition and is rebuilt only when a keyed input or the
          // attribute changes. The state holders it passes on are not keys.
          val callback = remember(repository, store, scope, uuid, appContext, attr) {
            fun(bytes: ByteArray) {
              val attrCode = attr.code
              uploadImage(
                repository = repository,
                store = store,
                scope = scope,
                uuid = uuid,
                appContext = appContext,
                uploadingCode = uploadingCode,
                detail = detail,
                editDenied = editDenied,
                error = error,
                code = attrCode,
                bytes = bytes,
              )
            }
          }
          ImageAttrRow(attr, repository, isUploading, canPhoto, callback)
        } else {
          if (editing.value) {
            Column(
              modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
              // Options with isMulti give a multi-select, and options alone give a dropdown. With
              // no options the attribute gets a text field, even when it is a multi attribute.
              if (attr.options.isNotEmpty() && attr.isMulti) {
                val name = attr.name ?: attr.code
                // A pending edit wins over the stored value, which wins over an empty field. For
                // example, stored "A" with pending edit "B" shows "B".
                val current = edits[attr.code] ?: (attr.value ?: "")
                val options = attr.options
                val onChange = remember(attr) {
                  fun(newValue: String) {
                    // Edits are keyed by attribute code, so a later change to the same attribute
                    // replaces the earlier one instead of adding an entry.
                    edits.put(attr.code, newValue)
                  }
                }
                AttrMultiSelect(name, current, options, onChange)
              } else {
                if (attr.options.isNotEmpty()) {
                  val name = attr.name ?: attr.code
                  val current = edits[attr.code] ?: (attr.value ?: "")
                  val options = attr.options
                  val defaultHint = attr.defaultHint
                  val onSelect = remember(attr) {
                    fun(newValue: String) {
                      edits.put(attr.code, newValue)
                    }
                  }
                  AttrDropdown(name, current, options, defaultHint, onSelect)
                } else {
                  val name = attr.name ?: attr.code
                  val current = edits[attr.code] ?: (attr.value ?: "")
                  val onChange = remember(attr) {
                    fun(newValue: String) {
                      edits.put(attr.code, newValue)
                    }
                  }
                  // With a default hint "x", the placeholder reads "x (par défaut)".
                  val suffix = if (attr.defaultHint == null) "" else "${attr.defaultHint} (par défaut)"
                  KrmTextField(name, current, onChange, placeholder = suffix)
                }
              }
              // Multi-select with no stored and no pending value: show the default underneath
              if (attr.isMulti && attr.value.isNullOrBlank() && edits[attr.code] == null) {
                val defaultHint = attr.defaultHint
                if (defaultHint != null) {
                  Text(
                    text = "Par défaut : $defaultHint",
                    color = KrmTheme.Gray.textMuted,
                    style = KrmTheme.captionFont,
                  )
                }
              }
            }
          } else {
            Row(
              modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              Text(
                text = attr.name ?: attr.code,
                modifier = Modifier.weight(1f),
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(13, FontWeight.Medium),
              )
              val display = attr.display
              // The muted default appears only when display is null. Any display text, even blank,
              // is shown instead, and with neither a display nor a hint a dash is shown.
              if (display == null && attr.defaultHint != null) {
                Text(
                  text = "${attr.defaultHint} (par défaut)",
                  color = KrmTheme.Gray.textMuted,
                  style = KrmTheme.font(13),
                )
              } else {
                Text(
                  text = display ?: "—",
                  color = KrmTheme.Gray.g900,
                  style = KrmTheme.font(13, FontWeight.SemiBold),
                )
              }
            }
          }
        }
        // Dividers go only between rows. With three attributes, indices 0 and 1 are followed by
        // one and index 2 is not.
        if (listIndex < attrs.size - 1) {
          KrmDivider(indent = 14.dp)
        }
      }
    }
}
