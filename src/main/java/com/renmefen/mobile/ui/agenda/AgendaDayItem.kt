/*
 * Draws one day's group of agenda entries: a section label with the day's heading and entry count,
 * then a card that holds one row per entry. The class is built with the day, today's date, the
 * entries, an accent colour and the navigation controller, and is then called as a composable.
 * Tapping a row navigates to "agenda/" followed by that entry's uuid.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSectionLabel

import java.time.LocalDate

internal class AgendaDayItem(
    private val day: LocalDate?, private val today: LocalDate?,
    private val list: List<AgendaItem>, private val primary: Color, private val nav: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val item = day
        // The heading is dayFmt's output with its first character uppercased, so "mardi 4 juin"
        // becomes "Mardi 4 juin". A null day uses the fixed fallback label instead.
        val head = item?.format(dayFmt)?.replaceFirstChar { it.uppercase() } ?: "Date inconnue"
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            // The "Aujourd'hui" prefix depends on LocalDate equality, so it is added only when the
            // group's day equals today.
            val daySubject = if (day == today) "Aujourd'hui · $head" else head
            // The trailing text is the entry count for this day. For example, three entries show
            // "3".
            KrmSectionLabel(daySubject, Modifier.padding(horizontal = 0.dp), trailing = list.size.toString())
            KrmCard(padding = 0.dp) {
                // Every row but the last is followed by an indented divider
                list.forEachIndexed { index, event ->
                    val onClick = remember(nav, event) { { nav.navigate("agenda/${event.uuid}") } }
                    // The click lambda is remembered with nav and event as keys. The row gets the
                    // same instance across recompositions until one of them changes.
                    AgendaRow(event, primary, onClick)
                    // With three entries, lastIndex is 2, so dividers follow rows 0 and 1. An
                    // empty list draws no rows and no dividers.
                    if (index < list.lastIndex) {
                        KrmDivider(indent = 26.dp)
                    }
                }
            }
        }
    }
}
