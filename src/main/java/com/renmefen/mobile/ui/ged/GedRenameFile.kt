package com.renmefen.mobile.ui.ged

// Renomme un fichier via le dépôt.
suspend fun renameGedFile(repository: GedRepository?, file: GedFile, name: String) =
    repository!!.rename(file.uuid, name)
