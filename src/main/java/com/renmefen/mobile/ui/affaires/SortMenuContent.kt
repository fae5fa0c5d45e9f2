/*
 * Builds one dropdown entry per sort option. Each click writes the chosen key and direction into
 * shared state, which the list reads.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.SortOptionDto

/** Sort menu: picking the active option flips the direction, another one selects it with its default direction. */
internal class SortMenuContent(
    private val sorts: List<SortOptionDto>,
    private val sort: MutableState<String>,
    private val dir: MutableState<String>,
    private val sortMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        sorts.forEach { opt ->
            val active = opt.key == sort.value
            DropdownMenuItem(
                text = { SortOptionLabel(opt, active) },
                onClick = remember(active, opt) {
                    {
                        // The menu closes on every pick, before the sort state changes.
                        sortMenu.value = false
                        // Any value other than "asc", "desc" included, flips to "asc".
                        if (active) dir.value = if (dir.value == "asc") "desc" else "asc" else {
                            sort.value = opt.key
                            // For example, picking "code" starts ascending, and picking any other
                            // key starts at "desc".
                            dir.value = if (opt.key == "code") "asc" else "desc"
                        }
                    }
                },
                trailingIcon = if (active) ({ SortDirectionIcon(dir) }) else null,
            )
        }
    }
}
