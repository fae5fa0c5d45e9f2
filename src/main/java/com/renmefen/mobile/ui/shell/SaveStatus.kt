package com.renmefen.mobile.ui.shell

/** L’état de sauvegarde d’un formulaire. */
internal enum class SaveStatus { Idle, Pending, Saving, Saved, Error }
