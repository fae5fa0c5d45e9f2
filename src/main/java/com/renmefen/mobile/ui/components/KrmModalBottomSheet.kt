/*
 * Wraps the Material3 modal bottom sheet so that closing it after unsaved edits asks the user
 * first. The sheet shares one remembered `edited` flag with its content through `LocalSheetEdits`,
 * and content flips it via the callback from `rememberSheetEditMarker`. A dismiss while the flag
 * is set re-shows the sheet and opens a dialog that either discards the edits and closes, or keeps
 * the sheet open.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetDefaults
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.SecureFlagPolicy
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/**
 * secure=true → ekran görüntüsü/önizleme ENGELLENİR (SecureFlagPolicy.SecureOn).
 */
/**
 * "Düzenleme var mı?" sinyali — KrmModalBottomSheet ALTINDAKİ içerik bunu
 * rememberSheetEditMarker() üzerinden besler. Sağlayıcı YOKSA değer null olur.
 */
val LocalSheetEdits = staticCompositionLocalOf<MutableState<Boolean>?> { null }

/**
 * Sayfa İÇERİĞİ değişiklikte bu işaretçiyi çağırır; sayfanın düzenleme
 * bayrağını true yapar. Provider yoksa NO-OP döner.
 */
@Composable
fun rememberSheetEditMarker(): () -> Unit {
    // Outside a `KrmModalBottomSheet` this is null, so the returned lambda does nothing.
    val edits = LocalSheetEdits.current
    // Keyed on the state object so a different sheet's flag gets a fresh lambda; checking
    // `!edits.value` means only the first call writes state.
    return remember(edits) {
        { if (edits != null && !edits.value) edits.value = true }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KrmModalBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(),
    containerColor: Color = KrmTheme.pageBackground,
    secure: Boolean = false,
    showDragHandle: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // "kapatınca sor":
    // edited: içerikte değişiklik yapıldı mı (LocalSheetEdits ile içeriğe verilir).
    // ask: kirliyken kapatılmak istendi → onay penceresi gösterilir.
    val edited = remember { mutableStateOf(false) }
    // Kept apart from `edited`, so choosing "Kal" hides the dialog while the edits stay flagged
    // and the next dismiss asks again.
    var ask by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // `edited` is read through `.value` at call time, so it needs no key; keying on
    // `onDismissRequest` picks up a new caller callback.
    val guardedDismiss: () -> Unit = remember(scope, sheetState, onDismissRequest) {
        {
            if (edited.value) {
                // Example: text typed, sheet swiped down, so `edited` is true, the dialog opens
                // and `show()` pulls the sheet back up.
                ask = true
                // Kapanmaya başlayan sayfayı yeniden göster; hata yutulur.
                scope.launch { runCatching { sheetState.show() } }
            } else onDismissRequest()
        }
    }
    val props = if (secure) ModalBottomSheetProperties(securePolicy = SecureFlagPolicy.SecureOn) else ModalBottomSheetDefaults.properties
    ModalBottomSheet(onDismissRequest = guardedDismiss, sheetState = sheetState, containerColor = containerColor, properties = props,
        dragHandle = if (showDragHandle) { { BottomSheetDefaults.DragHandle() } } else null) {
        // Provides the same state object that `guardedDismiss` reads, so marker calls inside the
        // content reach the guard.
        CompositionLocalProvider(LocalSheetEdits provides edited) { content() }
    }
    // "Çık" clears `edited` before calling `onDismissRequest`, so a later dismiss of the same
    // sheet closes without asking.
    if (ask) AlertDialog(
        onDismissRequest = { ask = false },
        confirmButton = {
            TextButton(onClick = { ask = false; edited.value = false; onDismissRequest() }) { Text("Çık") }
        },
        dismissButton = {
            TextButton(onClick = { ask = false }) { Text("Kal") }
        },
        title = { Text("Kaydedilmemiş değişiklik") },
        text = { Text("Kapatırsan yazdıkların kaybolacak. Yine de çıkılsın mı?") },
    )
}
