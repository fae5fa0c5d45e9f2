package com.renmefen.mobile.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmSquareIconButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Cloche de la barre du haut : pastille des non lus à la couleur du niveau le plus élevé, et
 * petit balancement à chaque arrivée ([arrivalTick]) sauf si les animations sont coupées.
 */
@Composable
fun NotificationBell(unreadCount: Int, maxLevel: String?, arrivalTick: Int, onClick: () -> Unit) {
    val store = LocalAuthStore.current
    val reduceMotion = rememberReduceMotion()
    val swing = remember { Animatable(0f) }
    LaunchedEffect(arrivalTick) {
        if (arrivalTick > 0 && !reduceMotion) {
            listOf(14f, -12f, 8f, -4f, 0f).forEach { swing.animateTo(it, tween(90)) }
        }
    }
    val levelHex = maxLevel?.let { store.notif.levels.of(it).color }
    Box(Modifier.rotate(swing.value)) {
        KrmSquareIconButton(
            icon = Icons.Filled.Notifications,
            contentDescription = "Notifications",
            tint = if (unreadCount > 0) levelColor(levelHex, krmPrimary) else KrmTheme.Gray.g600,
            onClick = onClick,
        )
        if (unreadCount > 0) {
            Text(
                if (unreadCount > 99) "99+" else "$unreadCount",
                Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp)
                    .background(levelColor(levelHex, KrmTheme.danger), RoundedCornerShape(50))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = onLevelColor(levelHex),
                style = KrmTheme.font(10, FontWeight.Bold),
            )
        }
    }
}
