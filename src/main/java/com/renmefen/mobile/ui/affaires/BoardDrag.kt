package com.renmefen.mobile.ui.affaires

import androidx.compose.ui.geometry.Offset

// ── Vue Board (Kanban) : état d'un glisser-déposer en cours ────────────────

private data class BoardDrag(val item: AffaireItem, val start: Offset, val offset: Offset) {
    /**
     * Start (10, 20) plus offset (5, -3) gives pointer (15, 17).
     */
    val pointer: Offset get() = start + offset
}
