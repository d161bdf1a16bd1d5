/*
 * Keeps a size-capped diagnostic log in app-private storage, one line per entry holding epoch
 * millis, the category cut to 20 characters and a sanitized message, separated by tabs. record
 * appends a line, and once the file passes the byte cap, prune rewrites it through a temporary
 * file. installCrashHandler logs uncaught exceptions before handing them on. exportText re-filters
 * the lines and adds a device header, and exportTo writes that text to a content Uri.
 */
package com.example.barcodescanner

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object RackviaDiagnosticsLog {

    private const val FILE = "warevinto_diagnostics.log"
    /**
     * Set once, so repeated calls cannot chain a second wrapper that would log each crash twice.
     */
    private var crashHandlerInstalled = false

    private fun file(context: Context): File {
        val dir = File(context.applicationContext.filesDir, "diagnostics")
        dir.mkdirs()
        return File(dir, FILE)
    }

    // ===== Rašymas =====

    @Synchronized
    fun record(context: Context, category: String, message: String) {
        // runCatching swallows I/O failures, so logging never throws into the caller.
        runCatching {
            val f = file(context)
            val now = System.currentTimeMillis()
            f.appendText(
                "$now\t${category.take(20)}\t${rackviaSanitizeDiagnostic(message)}\n",
                Charsets.UTF_8
            )
            // Pruning down to half the cap (128 KiB) leaves headroom, so later appends do not
            // trigger a rewrite every time.
            if (f.length() > RACKVIA_DIAG_MAX_BYTES) prune(f, now)
        }
    }

    fun recordException(context: Context, category: String, e: Throwable) {
        record(context, category, rackviaDescribeThrowable(e))
    }

    private fun prune(f: File, now: Long) {
        val kept = rackviaPruneDiagnosticLines(
            f.readLines(Charsets.UTF_8), now, RACKVIA_DIAG_KEEP_MS, RACKVIA_DIAG_MAX_BYTES / 2
        )
        val tmp = File(f.parentFile, "$FILE.tmp")
        tmp.writeText(kept.joinToString(separator = "") { "$it\n" }, Charsets.UTF_8)
        // If renaming over the existing file fails, the old file is deleted and the rename is
        // retried.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }

    @Synchronized
    fun installCrashHandler(context: Context) {
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, t ->
            runCatching {
                // runCatching keeps a logging failure from skipping the previous handler; crashes
                // keep 12 stack frames instead of the default 8.
                record(app, "CRASH", "gija ${thread.name.take(30)}: ${rackviaDescribeThrowable(t, 12)}")
            }
            // When no earlier default handler existed, the crash is only logged.
            previous?.uncaughtException(thread, t)
        }
    }

    // ===== Eksportas =====

    @Synchronized
    fun exportText(context: Context): String {
        val now = System.currentTimeMillis()
        val lines = runCatching {
            val f = file(context)
            if (f.exists()) {
                // Export allows the full cap, not half, so up to 256 KiB of lines from the last
                // seven days appear.
                rackviaPruneDiagnosticLines(
                    f.readLines(Charsets.UTF_8), now, RACKVIA_DIAG_KEEP_MS, RACKVIA_DIAG_MAX_BYTES
                )
            } else emptyList()
        }.getOrDefault(emptyList())

        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        return buildString {
            append("Warevinto diagnostika\n")
            append("Sukurta: ${df.format(Date(now))}\n")
            append("Programa: ${rackviaAppVersionName(context)} (${rackviaAppVersionCode(context)})\n")
            append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append("Įrenginys: ${Build.MANUFACTURER} ${Build.MODEL}\n")
            append("Įrašų: ${lines.size} (paskutinės 7 dienos)\n")
            append("Žurnale nėra darbuotojų vardų, barkodų, prekių numerių, licencijų raktų ir kodų.\n\n")
            lines.forEach { line ->
                val parts = line.split('\t', limit = 3)
                val stamp = parts.getOrNull(0)?.toLongOrNull()?.let { df.format(Date(it)) } ?: "?"
                append("$stamp\t${parts.getOrNull(1).orEmpty()}\t${parts.getOrNull(2).orEmpty()}\n")
            }
        }
    }

    fun exportTo(context: Context, uri: Uri): Boolean = runCatching {
        val text = exportText(context)
        // Mode "wt" truncates existing content; a null stream or any exception yields false.
        context.contentResolver.openOutputStream(uri, "wt")
            ?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            ?: return@runCatching false
        true
    }.getOrDefault(false)
}
