/*
 * Renders the linked-items block of a mail detail inside a lazy list item: a header showing how
 * many links there are, then a card with no padding. The card's body comes from
 * MailLinkColumnContent, which gets the same inputs, including the confirmUnlink state that the
 * caller owns.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel

/** Linked-items section of the mail detail: a section label with the link count, then a card listing the links. */
@Composable
internal fun LazyItemScope.MailLinksSection(
    links: List<MailLink>,
    nav: NavController,
    visibleIds: Set<String>,
    primary: androidx.compose.ui.graphics.Color,
    confirmUnlink: MutableState<MailLink?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The trailing count is the raw list size, so three links show "3", and duplicate entries
        // are counted too.
        KrmSectionLabel(
            "Rattaché à",
            modifier = Modifier.padding(horizontal = 0.dp),
            trailing = links.size.toString(),
        )
        KrmCard(padding = 0.dp) {
            // MailLinkColumnContent returns a function rather than emitting content, and that
            // function is invoked at once with the receiver in scope here.
            MailLinkColumnContent(
                links = links,
                nav = nav,
                visibleIds = visibleIds,
                primary = primary,
                confirmUnlink = confirmUnlink,
            )(this)
        }
    }
}
