package com.renmefen.mobile.ui.ged

/** Met un document à la corbeille. */
internal suspend fun trashGedFile(repo: GedRepository?, file: GedFile) {
    // Throws NullPointerException when repo is null, so callers must supply one.
    repo!!.trash(file.uuid)
}
