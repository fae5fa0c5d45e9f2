package com.renmefen.mobile.ui.affaires

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.theme.KrmTheme

/** Libellé d'une option de tri ; l'option active en gras. */
@Composable
internal fun SortOptionLabel(opt: SortOptionDto, active: Boolean) =
    Text(opt.label ?: opt.key, style = KrmTheme.font(14, if (active) FontWeight.SemiBold else FontWeight.Normal))

/** Sens du tri actif. */
@Composable
internal fun SortDirectionIcon(dir: MutableState<String>) =
    Icon(if (dir.value == "asc") Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward, if (dir.value == "asc") "Croissant" else "Décroissant")
