package com.renmefen.mobile.data

import android.app.Application
import android.content.Context
import android.os.Build
import com.renmefen.mobile.BuildConfig
import java.io.File

/**
 * Journal des plantages : chaque exception non rattrapée est écrite dans un fichier
 * (`filesDir/crashes`), puis le gestionnaire précédent prend la main.
 */
object CrashLog {
    private const val DIR = "crashes"

    private fun dir(ctx: Context) = File(ctx.filesDir, DIR)

    /** Installe le gestionnaire d'exceptions non rattrapées ; à appeler dans `Application.onCreate`. */
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            // Un échec d'écriture ne doit pas masquer le plantage d'origine.
            runCatching {
                val text = buildString {
                    appendLine(e.toString())
                    appendLine("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("Thread ${thread.name}")
                    appendLine()
                    append(e.stackTraceToString())
                }
                File(dir(app).apply { mkdirs() }, "crash-${System.currentTimeMillis()}.txt").writeText(text)
            }
            previous?.uncaughtException(thread, e)
        }
    }

    /** Rapports enregistrés, du plus récent au plus ancien. */
    fun entries(ctx: Context): List<File> =
        dir(ctx).listFiles().orEmpty().filter { it.isFile }.sortedByDescending { it.lastModified() }

    /** Première ligne du rapport : l'exception et son message. */
    fun summary(f: File): String = runCatching { f.useLines { it.firstOrNull().orEmpty() } }.getOrDefault("")

    fun read(f: File): String = runCatching { f.readText() }.getOrDefault("")

    fun clear(ctx: Context) {
        dir(ctx).listFiles()?.forEach { it.delete() }
    }
}
