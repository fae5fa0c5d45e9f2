/*
 * Draws the tappable foreground of one notification row: a level mark or colour dot, a text
 * column, and check and close buttons. Tapping the row runs the action built by
 * openNotificationAction, and the check and close buttons run actions from markReadAction and
 * deleteAction. The caller's MutableState holders (error, channel, pages, items, meta, counts,
 * loading) are only passed on to those builders; this row reads none of them. A notification
 * counts as read only when isRead is exactly true. Read rows get a dimmed mark, a medium-weight
 * title and no check button.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.NotifLevelKey
import com.renmefen.mobile.data.PageMetaDto
import com.renmefen.mobile.data.colorOr
import com.renmefen.mobile.ui.theme.KrmTheme

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

/** Foreground content of a swipeable notification row. */
@Composable
internal fun RowScope.NotificationsSwipeRowContent(
    scope: CoroutineScope,
    store: AuthStore,
    nav: NavController,
    onDismiss: () -> Unit,
    context: Context,
    notification: KrmNotification,
    errorState: MutableState<String?>,
    primary: Color,
    channelState: MutableState<String>,
    pagesState: MutableState<Int>,
    itemsState: MutableState<List<KrmNotification>>,
    metaState: MutableState<PageMetaDto?>,
    countsState: MutableState<KrmNotifCounts?>,
    loadingState: MutableState<Boolean>
) {
    // The lambda is remembered and rebuilt only when scope, store, nav, onDismiss, context or
    // notification changes. errorState is not a key, so the holder captured first stays in use
    // until one of those keys changes.
    val openAction = remember(scope, store, nav, onDismiss, context, notification) {
        openNotificationAction(
            scope = scope,
            notification = notification,
            store = store,
            nav = nav,
            onDismiss = onDismiss,
            context = context,
            errorState = errorState
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = KrmTheme.pageBackground)
            .clickable(onClick = openAction)
            .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only levels the app knows about get a level mark
        val levelKey = notification.level?.takeIf { NotifLevelKey.isKnown(it) }
        // The label is looked up only for a known key. When it is null, the row shows the dot
        // instead of a mark and leaves the level out of the meta line.
        val levelLabel = levelKey?.let { store.notif.levels.of(it).label }

        // A null isRead falls to the else branch, so it shows at full opacity like an unread item.
        Box(
            modifier = Modifier
                .padding(top = 3.dp)
                .alpha(if (notification.isRead == true) 0.35f else 1.0f),
            contentAlignment = Alignment.TopStart
        ) {
            if (levelKey != null) {
                // The notification's own levelColor is resolved with the store's colour for that
                // level, itself resolved against primary, as the second argument. levelLabel is
                // set whenever levelKey is non-null, because both come from the same key.
                LevelMark(
                    levelKey,
                    levelColor(
                        notification.levelColor,
                        levelColor(store.notif.levels.of(levelKey).color, primary)
                    ),
                    "Niveau " + levelLabel!!.lowercase(Locale.ROOT),
                    size = 16.dp
                )
            } else {
                // The 8dp dot plus 4dp padding on the start and end makes it 16dp wide, the same
                // width as the 16dp level mark. This keeps the text column aligned across rows.
                Box(
                    modifier = Modifier
                        .padding(start = 4.dp, top = 4.dp, end = 4.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(color = colorOr(notification.color, primary))
                )
            }
        }

        // weight(1f) gives this column all the width left after the mark and the two 32dp buttons.
        // The meta line below joins its non-null parts with " · ": for example, a label "Urgent",
        // module "finance" and a relative date "2 h" give "Urgent · Finance · 2 h". The label is
        // dropped when the key is "normal".
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A null title renders as an empty Text, so the column layout stays the same.
            Text(
                text = notification.title ?: "",
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(
                    14,
                    if (notification.isRead == true) FontWeight.Medium else FontWeight.Bold
                )
            )
            if (!notification.body.isNullOrEmpty()) {
                // Morning brief notifications may show up to 14 lines, and all other types show 3.
                // Longer text ends with an ellipsis.
                Text(
                    text = notification.body,
                    color = KrmTheme.Gray.g600,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (notification.type == "jules.morning_brief") 14 else 3,
                    style = KrmTheme.captionFont
                )
            }
            // Level (except "normal"), capitalised module and relative date
            Text(
                text = listOfNotNull(
                    if (levelLabel == null || levelKey == "normal") null else levelLabel,
                    notification.module?.replaceFirstChar { it.uppercase(Locale.ROOT) },
                    notification.createdAtHuman
                ).joinToString(" · "),
                color = KrmTheme.Gray.textMuted,
                style = KrmTheme.font(11)
            )
        }

        if (notification.isRead != true) {
            // This is only composed while the item is unread. The state holders are not keys, as
            // with the open action.
            val markReadAction = remember(scope, store, notification) {
                markReadAction(
                    scope = scope,
                    notification = notification,
                    store = store,
                    errorState = errorState,
                    channelState = channelState,
                    pagesState = pagesState,
                    itemsState = itemsState,
                    metaState = metaState,
                    countsState = countsState,
                    loadingState = loadingState
                )
            }
            // The icon has no content description, so screen readers get no label for this button.
            IconButton(onClick = markReadAction, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Check, contentDescription = null, tint = primary)
            }
        }

        // Delete is offered on every row, read or not.
        val deleteAction = remember(scope, store, notification) {
            deleteAction(
                scope = scope,
                notification = notification,
                store = store,
                itemsState = itemsState,
                errorState = errorState,
                channelState = channelState,
                pagesState = pagesState,
                metaState = metaState,
                countsState = countsState,
                loadingState = loadingState
            )
        }
        // A fixed 32dp size keeps this button the same footprint as the check button.
        IconButton(onClick = deleteAction, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.Close, contentDescription = null)
        }
    }
}
