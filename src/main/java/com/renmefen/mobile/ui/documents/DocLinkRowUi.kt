package com.renmefen.mobile.ui.documents

import androidx.compose.ui.graphics.vector.ImageVector

/** Ligne d'une pièce liée (icône, titre, sous-ligne, action). */
class DocLinkRowUi(
    val icon: ImageVector,
    val text: String,
    val sub: String?,
    val onClick: () -> Unit,
)
