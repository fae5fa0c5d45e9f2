/*
 * Asks the repository to delete the folder by its id; a null repository throws.
 */
package com.renmefen.mobile.ui.ged

/** Supprime un dossier. */
internal suspend fun deleteGedFolder(repo: GedRepository?, folder: GedFolder) {
    repo!!.deleteFolder(folder.id)
}
