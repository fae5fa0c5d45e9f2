/*
 * A bottom sheet that runs a caller-supplied server search as the user types and lists the
 * results. Tapping a result reports its id and label and then closes the sheet. An optional "none"
 * row at the top lets the caller clear the selection. The query, the results, the loading flag and
 * the error are kept in remembered state. A debounced effect keyed on the query refreshes them.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Recherche serveur dans une feuille : ligne « aucun » facultative, clic = choix puis fermeture. */
@Composable
fun ProjSearchSheet(
    title: String, placeholder: String, onDismiss: () -> Unit,
    search: suspend (String) -> List<KrmPickerItem<Long>>,
    noneLabel: String? = null, onNone: () -> Unit = {},
    onPick: (id: Long, label: String) -> Unit,
) {
    val store = LocalAuthStore.current
    val query = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<KrmPickerItem<Long>>>(emptyList()) }
    // Starts true, so the progress bar shows and the "Aucun résultat." row stays hidden until the
    // first search for the empty query finishes.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // The key is the untrimmed query, so each keystroke cancels the running effect and starts a
    // new 250 ms wait. Only a pause in typing reaches the search. Adding a trailing space still
    // restarts it, even though "abc " and "abc" are trimmed to the same search text.
    LaunchedEffect(query.value) {
        delay(250)
        loading.value = true
        // CancellationException is rethrown so that a search cut short by a newer keystroke is not
        // shown as an error. On any other failure the previous results stay in place and only the
        // error text changes.
        try { items.value = search(query.value.trim()); error.value = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = store.errorText(e) }
        loading.value = false
    }
    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth()) {
            Text(title, Modifier.padding(horizontal = KrmTheme.spacing), style = KrmTheme.headingFont)
            KrmSearchBar(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(KrmTheme.spacing), placeholder)
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let { Text(it, Modifier.padding(horizontal = KrmTheme.spacing), color = KrmTheme.danger) }
            val list = items.value
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                if (noneLabel != null) item { ProjSearchNoneItem(onNone, onDismiss, noneLabel)(this) }
                items(list.size, key = ItemKeyLookup({ it.key }, list), contentType = ItemContentTypeLookup(DefaultContentType, list)) { i ->
                    val it = list[i]
                    Column(Modifier.fillMaxWidth().clickable(onClick = ProjSearchPickClick(onPick, it, onDismiss)).padding(horizontal = KrmTheme.spacing, vertical = 12.dp)) {
                        Text(it.title, style = KrmTheme.font(14.5, FontWeight.Medium), color = KrmTheme.Gray.g900)
                        it.subtitle?.let { s -> Text(s, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
                    }
                }
                // Shown whenever loading has finished with an empty list. This includes a failed
                // first search, where the error text and this row appear together.
                if (!loading.value && list.isEmpty()) item {
                    Text("Aucun résultat.", Modifier.padding(KrmTheme.spacing), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
            }
        }
    }
}
