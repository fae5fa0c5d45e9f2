/*
 * Provides the app's shared Compose widgets, styled from KrmTheme tokens and krmPrimary: screen
 * scaffold and headers, cards and dividers, error, empty and loading states, buttons, chips and
 * selectors, list rows, avatars and text inputs. Values and changes come in through parameters and
 * callbacks, so the caller owns all state; the only thing remembered is a decoded image in
 * EmptyState. Several entry points share one implementation: KrmErrorState and all three
 * KrmEmptyState overloads draw through the private EmptyStateBody, the Dp-padding KrmCard
 * delegates to the PaddingValues one, and KrmButton dispatches to KrmPrimaryButton,
 * KrmSecondaryButton or a TextButton. The JvmName annotation pins the JVM class name of these
 * top-level functions to KrmComponentsKt.
 */
@file:JvmName("KrmComponentsKt")

package com.renmefen.mobile.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.KrmTheme.Gray
import com.renmefen.mobile.ui.theme.krmPrimary

// ─────────────────────────────────────────────────────────────────────────
//  Kit partagé — widgets de base de l'app (Material 3 + jetons KrmTheme).
// ─────────────────────────────────────────────────────────────────────────

// ─── Structure d'écran ───────────────────────────────────────────────────────

/**
 * Écran standard : barre du haut (titre, retour, actions) si [title] ou [onBack] est fourni,
 * hôte de snackbar, bouton flottant et barre du bas optionnels.
 */
@Composable
fun KrmScaffold(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    snackbarHostState: SnackbarHostState? = null,
    floatingActionButton: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = KrmTheme.pageBackground,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Every part is handed straight to Material's Scaffold; content receives the scaffold's inner
    // padding, which the caller applies to stay clear of the bars.
    Scaffold(
        topBar = {
            if (title != null || onBack != null) {
                // The bar exists only when title or onBack is set; a screen that passes onClose or
                // actions alone gets no bar, so those buttons are not shown. With onBack and no
                // title, the title text is empty.
                TopAppBar(
                    title = { Text(title.orEmpty(), style = KrmTheme.headingFont, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = {
                        if (onBack != null) IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                        }
                    },
                    actions = {
                        actions()
                        if (onClose != null) IconButton(onClick = onClose) {
                            // The close button is added after the caller's actions, so it is the
                            // last action icon.
                            Icon(Icons.Filled.Close, contentDescription = "Fermer")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = KrmTheme.cardBackground,
                        titleContentColor = Gray.g900,
                        navigationIconContentColor = Gray.g700,
                        actionIconContentColor = Gray.g700,
                    ),
                )
            }
        },
        bottomBar = bottomBar,
        snackbarHost = { snackbarHostState?.let { SnackbarHost(it) } },
        floatingActionButton = floatingActionButton,
        containerColor = containerColor,
        content = content,
    )
}

/** En-tête de page : icône, sur-titre, titre, sous-titre et actions à droite. */
@Composable
fun KrmPageHeader(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The row fills the width with theme spacing at the sides and lays out the icon tile, the text
    // column and the actions, 12dp apart.
    Row(
        modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tile is 40dp with a soft tint of the brand color behind a 22dp brand-colored icon;
        // with a null icon, the text starts at the padded edge.
        if (icon != null) {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(KrmTheme.radiusControl))
                    .background(KrmTheme.soft(krmPrimary)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, contentDescription = null, tint = krmPrimary, modifier = Modifier.size(22.dp)) }
        }
        // The weighted text column takes whatever width the icon and the actions leave, so the
        // actions keep their natural size and a long title ellipsizes.
        Column(Modifier.weight(1f)) {
            // The eyebrow is upper-cased with Kotlin's uppercase(), which uses the invariant
            // locale rather than the device one.
            eyebrow?.let { Text(it.uppercase(), style = KrmTheme.labelFont, color = Gray.g500) }
            Text(title, style = KrmTheme.titleFont, color = Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Unlike the title, the subtitle has no line limit and wraps.
            subtitle?.let { Text(it, style = KrmTheme.captionFont, color = Gray.textMuted) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** Libellé de section (majuscules) avec un compteur ou une valeur à droite. */
@Composable
fun KrmSectionLabel(
    title: String,
    modifier: Modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
    trailing: String? = null,
    subtitle: String? = null,
) {
    // A modifier passed by the caller replaces the default one, padding included, so such callers
    // must add their own spacing.
    Column(modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted title pushes trailing to the right edge, while trailing keeps its
            // natural width.
            Text(title.uppercase(), style = KrmTheme.labelFont, color = Gray.g500, modifier = Modifier.weight(1f))
            trailing?.let { Text(it, style = KrmTheme.labelFont, color = Gray.g400) }
        }
        subtitle?.let { Text(it, style = KrmTheme.captionFont, color = Gray.textMuted) }
    }
}

// ─── Surfaces ───────────────────────────────────────────────────────────────

/** Carte : fond carte, bordure fine, coins arrondis ; cliquable si [onClick]. */
@Composable
fun KrmCard(
    modifier: Modifier = Modifier,
    padding: Dp = KrmTheme.spacing,
    onClick: (() -> Unit)? = null,
    radius: Dp = KrmTheme.radiusCard,
    borderColor: Color = KrmTheme.border,
    borderWidth: Dp = 1.dp,
    containerColor: Color = KrmTheme.cardBackground,
    content: @Composable ColumnScope.() -> Unit,
) = KrmCard(modifier, PaddingValues(padding), onClick, radius, borderColor, borderWidth, containerColor, content)

/** Carte à marges internes distinctes par côté. */
@Composable
fun KrmCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues,
    onClick: (() -> Unit)? = null,
    radius: Dp = KrmTheme.radiusCard,
    borderColor: Color = KrmTheme.border,
    borderWidth: Dp = 1.dp,
    containerColor: Color = KrmTheme.cardBackground,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both overloads end here; the Dp overload wraps its value in PaddingValues, giving the same
    // inset on all four sides.
    val shape = RoundedCornerShape(radius)
    // Order matters here. The caller's modifier comes first and so lies outside the card. Clip
    // precedes clickable, so the ripple follows the rounded corners. Clickable precedes the inner
    // padding, so the whole card, padding included, reacts to taps.
    Column(
        modifier.fillMaxWidth().clip(shape).background(containerColor, shape).border(borderWidth, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Séparateur fin, en retrait de [indent] à gauche. */
@Composable
fun KrmDivider(modifier: Modifier = Modifier, indent: Dp = 0.dp) {
    // indent shortens the line by padding its start; with the default 0dp it runs the full width.
    HorizontalDivider(modifier.padding(start = indent), thickness = 1.dp, color = Gray.g100)
}

// ─── États ──────────────────────────────────────────────────────────────────

/** Bandeau d'erreur : fond rouge doux, texte danger. */
@Composable
fun KrmErrorBanner(message: String, modifier: Modifier = Modifier) {
    // Clipping before the background gives the rounded soft red fill, and the 12dp inner padding
    // follows.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(KrmTheme.radiusControl))
            .background(KrmTheme.soft(KrmTheme.danger)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = KrmTheme.dangerText, modifier = Modifier.size(18.dp))
        Text(message, style = KrmTheme.font(14), color = KrmTheme.dangerText)
    }
}

/** Erreur plein écran avec bouton « Réessayer ». */
@Composable
fun KrmErrorState(
    message: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    actionLabel: String = "Réessayer",
    onRetry: (() -> Unit)? = null,
) {
    // With a title, title becomes the heading and message the body; without one, message itself is
    // the heading and there is no body. The retry button appears only when onRetry is set, since
    // EmptyStateBody needs both a label and a callback.
    EmptyStateBody(Icons.Filled.ErrorOutline, null, title ?: message, if (title != null) message else null,
        modifier, actionLabel, onRetry)
}

/** Compte non lié à une fiche employé : bandeau d'avertissement avec « Actualiser ». Rien si lié. */
@Composable
fun UnlinkedAccountBanner(unlinked: Boolean, module: String, onRefresh: () -> Unit) {
    // Returns before emitting anything when the account is linked, so the banner takes no space.
    if (!unlinked) return
    // The outer theme padding is applied before clipping and the background, so it stays
    // transparent around the rounded warning box; the 12dp after it is the inner padding.
    Column(
        Modifier.fillMaxWidth().padding(KrmTheme.spacing).clip(RoundedCornerShape(KrmTheme.radiusControl))
            .background(KrmTheme.soft(KrmTheme.warning)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Compte non lié à une fiche employé", style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.warningText)
        // The module name is inserted in front of the fixed instruction text.
        Text("$module : demandez à un administrateur de lier votre compte à votre fiche employé.",
            style = KrmTheme.captionFont, color = KrmTheme.warningText)
        TextButton(onClick = onRefresh) { Text("Actualiser", color = KrmTheme.warningText, fontWeight = FontWeight.SemiBold) }
    }
}

/** En-tête de liste : nombre de résultats (« 12 notes »), rien tant que [total] est inconnu. */
@Composable
fun ListSearchContextHeader(total: Int?, entity: String) {
    // Nothing is shown while total is null, but zero is a known count and is shown. The text is
    // the number, a space and entity exactly as given, with no plural handling.
    if (total == null) return
    Text("$total $entity", style = KrmTheme.captionFont, color = Gray.textMuted,
        modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 4.dp))
}

/** Chargement : indicateur centré et message optionnel. */
@Composable
fun KrmLoading(modifier: Modifier = Modifier, message: String? = null) {
    // Fills the width with 32dp padding and centers a 32dp brand-colored spinner, with the
    // optional message below it.
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator(color = krmPrimary, strokeWidth = 3.dp, modifier = Modifier.size(32.dp))
        message?.let { Text(it, style = KrmTheme.captionFont, color = Gray.textMuted, textAlign = TextAlign.Center) }
    }
}

/** État vide : icône, titre, message et action optionnelle. */
@Composable
fun KrmEmptyState(
    icon: ImageVector?,
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) = EmptyStateBody(icon, null, title, message, modifier, actionLabel, onAction)

/** État vide sans icône. */
@Composable
fun KrmEmptyState(
    title: String = "",
    message: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) = EmptyStateBody(null, null, title, message, modifier, actionLabel, onAction)

/** État vide illustré d'un emoji. */
@Composable
fun KrmEmptyState(emoji: String, title: String, message: String?, modifier: Modifier = Modifier) =
    EmptyStateBody(null, emoji, title, message, modifier, null, null)

/**
 * État vide : image ([icon] vectorielle ou [iconRaw], image de res/raw), titre, message et
 * [action] optionnelle sous le texte.
 */
@Composable
fun EmptyState(
    title: String,
    message: String? = null,
    icon: ImageVector? = null,
    iconRaw: Int? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // Unlike EmptyStateBody, this layout always draws the title, takes any composable as its
    // action, and can show a bitmap from res/raw instead of a vector icon.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // iconRaw wins when both are given; icon is used only when iconRaw is null.
        if (iconRaw != null) {
            val res = LocalContext.current.resources
            // The resource is decoded synchronously during composition the first time. The
            // remember keyed on iconRaw reuses the bitmap across recompositions and decodes again
            // only when the id changes, and use closes the stream after decoding.
            val image = remember(iconRaw) { res.openRawResource(iconRaw).use { BitmapFactory.decodeStream(it) }.asImageBitmap() }
            Image(image, contentDescription = null, modifier = Modifier.size(120.dp))
        } else if (icon != null) {
            Icon(icon, contentDescription = null, tint = Gray.g400, modifier = Modifier.size(40.dp))
        }
        Text(title, style = KrmTheme.headingFont, color = Gray.g900, textAlign = TextAlign.Center)
        message?.let { Text(it, style = KrmTheme.bodyFont, color = Gray.textMuted, textAlign = TextAlign.Center) }
        // The action, if any, goes last in the centered column, under the message.
        action?.invoke()
    }
}

/**
 * Shared body for KrmErrorState and the three KrmEmptyState overloads, each supplying an icon or
 * an emoji and the rest as passed. Every part is optional and is drawn in a centered column: icon,
 * emoji, title, message, then a text button.
 */
@Composable
private fun EmptyStateBody(
    icon: ImageVector?,
    emoji: String?,
    title: String,
    message: String?,
    modifier: Modifier,
    actionLabel: String?,
    onAction: (() -> Unit)?,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // icon and emoji are checked independently, so if both were non-null both would be drawn,
        // icon first.
        if (icon != null) Icon(icon, contentDescription = null, tint = Gray.g400, modifier = Modifier.size(40.dp))
        if (emoji != null) Text(emoji, fontSize = 36.sp)
        // An empty title is skipped; the icon-less KrmEmptyState overload defaults title to an
        // empty string, so it can show just a message.
        if (title.isNotEmpty()) Text(title, style = KrmTheme.headingFont, color = Gray.g900, textAlign = TextAlign.Center)
        message?.let { Text(it, style = KrmTheme.bodyFont, color = Gray.textMuted, textAlign = TextAlign.Center) }
        // The button needs both a label and a callback; a KrmEmptyState given only one of them
        // shows no button.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel, color = krmPrimary, fontWeight = FontWeight.SemiBold) }
        }
    }
}

// ─── Boutons ────────────────────────────────────────────────────────────────

/** Bouton principal plein (couleur de marque) ; [loading] affiche un indicateur et le désactive. */
@Composable
fun KrmPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // loading forces the button disabled whatever enabled says, so onClick cannot fire while the
    // spinner is shown.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = KrmTheme.minTouchTarget),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(KrmTheme.radiusControl),
        colors = ButtonDefaults.buttonColors(containerColor = krmPrimary, contentColor = Color.White),
    ) {
        // While loading, the spinner takes the place of the icon, and the text stays visible.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        // The 8dp gap is added only when a spinner or an icon precedes the text.
        if (loading || icon != null) Spacer(Modifier.width(8.dp))
        Text(text, style = KrmTheme.font(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Bouton secondaire à contour ; [accent] colore texte et icône, [compact] le rend plus bas. */
@Composable
fun KrmSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    accent: Color = Gray.g700,
    onClick: () -> Unit,
) {
    // compact lowers the minimum height to 36dp and uses tighter content padding; otherwise the
    // theme's minimum touch target and Material's default padding apply.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (compact) 36.dp else KrmTheme.minTouchTarget),
        enabled = enabled,
        shape = RoundedCornerShape(KrmTheme.radiusControl),
        border = androidx.compose.foundation.BorderStroke(1.dp, KrmTheme.border),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = KrmTheme.cardBackground, contentColor = accent),
        contentPadding = if (compact) PaddingValues(horizontal = 10.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding,
    ) {
        // With an empty text the button is icon-only, and the icon is drawn without the gap that
        // would separate it from text.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(if (compact) 16.dp else 18.dp))
            if (text.isNotEmpty()) Spacer(Modifier.width(6.dp))
        }
        // Text is emitted only when it is non-empty, so a button with neither text nor icon has no
        // content.
        if (text.isNotEmpty()) {
            Text(text, style = KrmTheme.font(if (compact) 13 else 15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Variantes de [KrmButton]. */
enum class KrmButtonVariant { Accent, Secondary, TextDanger }

/** Bouton générique selon [variant] : plein, secondaire ou texte rouge. */
@Composable
fun KrmButton(
    text: String,
    modifier: Modifier = Modifier,
    variant: KrmButtonVariant = KrmButtonVariant.Accent,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    leadingIcon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // fullWidth only adds fillMaxWidth on top of the caller's modifier.
    val m = if (fullWidth) modifier.fillMaxWidth() else modifier
    when (variant) {
        // leadingIcon is passed positionally as the icon parameter; KrmButton exposes no loading
        // state, so KrmPrimaryButton's loading stays false.
        KrmButtonVariant.Accent -> KrmPrimaryButton(text, m, leadingIcon, enabled = enabled, onClick = onClick)
        KrmButtonVariant.Secondary -> KrmSecondaryButton(text, m, leadingIcon, enabled = enabled, onClick = onClick)
        // The text-danger variant shows only red text; leadingIcon is not drawn for it.
        KrmButtonVariant.TextDanger -> TextButton(onClick = onClick, modifier = m, enabled = enabled) {
            Text(text, color = KrmTheme.danger, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Bouton icône carré (fond carte, bordure) de la barre du haut. */
@Composable
fun KrmSquareIconButton(
    icon: ImageVector,
    contentDescription: String?,
    tint: Color = Gray.g600,
    onClick: () -> Unit,
) {
    // The 40dp box is clipped before its background, border and click handling, so the ripple
    // stays inside the rounded square; the icon is drawn at 22dp in the center.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(KrmTheme.radiusControl))
            .background(KrmTheme.cardBackground).border(1.dp, KrmTheme.border, RoundedCornerShape(KrmTheme.radiusControl))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(22.dp)) }
}

// ─── Puces et sélecteurs ────────────────────────────────────────────────────

/** Puce de filtre : pleine (couleur de marque) quand sélectionnée, contour sinon. */
@Composable
fun KrmChip(label: String, selected: Boolean = false, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent corners, which makes the chip a pill at any size;
    // the same shape drives clip, background and border.
    val shape = RoundedCornerShape(50)
    // clickable comes before the padding, so the whole pill, padding included, is the touch area.
    Text(
        label,
        style = KrmTheme.font(13, FontWeight.Medium),
        color = if (selected) Color.White else Gray.g700,
        maxLines = 1,
        modifier = Modifier.clip(shape)
            .background(if (selected) krmPrimary else KrmTheme.cardBackground, shape)
            .border(1.dp, if (selected) krmPrimary else KrmTheme.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

/** Puce douce : lavis de la couleur de marque quand sélectionnée, gris clair sinon. */
@Composable
fun KrmSoftChip(
    label: String,
    selected: Boolean = false,
    leadingIcon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // One foreground color serves both the icon and the text.
    val fg = if (selected) krmPrimary else Gray.g700
    Row(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) KrmTheme.soft(krmPrimary) else Gray.g100)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        leadingIcon?.let { Icon(it, contentDescription = null, tint = fg, modifier = Modifier.size(16.dp)) }
        Text(label, style = KrmTheme.font(13, FontWeight.Medium), color = fg, maxLines = 1)
    }
}

/** Contrôle segmenté : [options] en paires (clé, libellé), [selected] = clé active. */
@Composable
fun KrmSegmented(
    options: List<Pair<String, String>>,
    selected: String,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit,
) {
    // The gray track has 3dp of inner padding, so the white selected segment sits inset from the
    // track's edges.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(KrmTheme.radiusControl)).background(Gray.g100).padding(3.dp),
    ) {
        // Each option gets weight 1f, so segments share the width equally regardless of label
        // length. A segment is selected by key equality, and if selected matches no key none is
        // highlighted. A click passes the key, not the label, to onSelect.
        for ((key, label) in options) {
            val on = key == selected
            Text(
                label,
                style = KrmTheme.font(13, if (on) FontWeight.SemiBold else FontWeight.Medium),
                color = if (on) krmPrimary else Gray.g600,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (on) KrmTheme.cardBackground else Color.Transparent)
                    .clickable { onSelect(key) }
                    .padding(vertical = 8.dp),
            )
        }
    }
}

/** Ligne de choix (date, liste…) : libellé, valeur ou [placeholder], ouvre un sélecteur au clic. */
@Composable
fun KrmPickerRow(
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
    placeholder: String = "Choisir…",
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The label sits above a bordered, field-like row that opens the picker through onClick.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = KrmTheme.captionFont, color = Gray.g600)
        // Passing enabled to clickable makes a disabled row ignore taps, and its background
        // switches to a lighter gray.
        Row(
            Modifier.fillMaxWidth().heightIn(min = KrmTheme.minTouchTarget)
                .clip(RoundedCornerShape(KrmTheme.radiusControl))
                .background(if (enabled) KrmTheme.cardBackground else Gray.g50)
                .border(1.dp, KrmTheme.border, RoundedCornerShape(KrmTheme.radiusControl))
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Text color has three cases. A null value shows the placeholder in light gray, even
            // when disabled. A value shows in dark gray when enabled and mid gray when disabled.
            // An empty string is a value, not null, so it shows as blank text.
            Text(
                value ?: placeholder,
                style = KrmTheme.bodyFont,
                color = if (value == null) Gray.g400 else if (enabled) Gray.g900 else Gray.g500,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = Gray.g500)
        }
    }
}

/** Ligne de liste cliquable : pavé d'icône, titre, sous-titre et chevron. */
@Composable
fun KrmListRow(title: String, subtitle: String?, leading: ImageVector, onClick: () -> Unit) {
    // The whole row is the touch area, since clickable precedes the padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(KrmTheme.soft(krmPrimary)),
            contentAlignment = Alignment.Center,
        ) { Icon(leading, contentDescription = null, tint = krmPrimary, modifier = Modifier.size(18.dp)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The title may wrap to two lines, while the subtitle is kept to one.
            Text(title, style = KrmTheme.font(15, FontWeight.SemiBold), color = Gray.g900, maxLines = 2, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, style = KrmTheme.captionFont, color = Gray.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Gray.g300, modifier = Modifier.size(18.dp))
    }
}

/** Avatar rond à initiales, teinté de [tint]. */
@Composable
fun KrmAvatar(initials: String, size: Dp = 40.dp, tint: Color = krmPrimary) {
    // The initials are sized from the avatar: 38% of its dp value, in sp, so 40dp gives 15.2sp.
    // They are drawn as passed, without trimming.
    Box(
        Modifier.size(size).clip(CircleShape).background(KrmTheme.soft(tint)),
        contentAlignment = Alignment.Center,
    ) { Text(initials, color = tint, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.38f).sp) }
}

// ─── Saisie ─────────────────────────────────────────────────────────────────

/**
 * Champ de saisie à contour : libellé, indication, clavier et action IME.
 * Plusieurs lignes quand [singleLine] est faux ou [minLines] > 1.
 */
@Composable
fun KrmTextField(
    label: String? = null,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    isPassword: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The field is single-line only when singleLine is true and minLines is at most 1; for
    // example, singleLine = true with minLines = 3 gives a multi-line field of at least three
    // lines.
    val single = singleLine && minLines <= 1
    // In the multi-line case maxLines is raised to at least minLines, so minLines 4 with maxLines
    // 2 gives 4 and 4 and keeps the pair valid for OutlinedTextField. Every IME action, not only
    // imeAction, calls onImeAction, and a null callback does nothing. isPassword overrides any
    // visualTransformation that is passed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = Gray.g400) } },
        singleLine = single,
        minLines = if (single) 1 else minLines,
        maxLines = if (single) 1 else maxOf(maxLines, minLines),
        keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction?.invoke() }),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else visualTransformation,
        textStyle = KrmTheme.bodyFont,
        shape = RoundedCornerShape(KrmTheme.radiusControl),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = krmPrimary,
            unfocusedBorderColor = KrmTheme.border,
            focusedContainerColor = KrmTheme.cardBackground,
            unfocusedContainerColor = KrmTheme.cardBackground,
        ),
    )
}

/** Barre de recherche : loupe, champ une ligne et bouton d'effacement. */
@Composable
fun KrmSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Rechercher…",
) {
    // The field is always single-line. The clear button appears only for a non-empty query and
    // calls onQueryChange with an empty string, so the actual clearing is done by the caller's
    // state.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(placeholder, color = Gray.g400) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = Gray.g500) },
        trailingIcon = {
            if (query.isNotEmpty()) IconButton(onClick = { onQueryChange("") }) {
                Icon(Icons.Filled.Close, contentDescription = "Effacer", tint = Gray.g500)
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        textStyle = KrmTheme.bodyFont,
        shape = RoundedCornerShape(KrmTheme.radiusControl),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = krmPrimary,
            unfocusedBorderColor = KrmTheme.border,
            focusedContainerColor = KrmTheme.cardBackground,
            unfocusedContainerColor = KrmTheme.cardBackground,
        ),
    )
}
