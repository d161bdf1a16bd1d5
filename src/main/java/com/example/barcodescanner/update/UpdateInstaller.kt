package com.example.barcodescanner.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Installs a verified APK through Android's [PackageInstaller]; Android itself asks the user
 * to confirm. The final status (PackageInstaller.STATUS_*: 0 success, 3 aborted/cancelled, ...)
 * reaches the listener on the main thread.
 */
object UpdateInstaller {

    private const val ACTION_STATUS = "com.example.barcodescanner.update.INSTALL_STATUS"

    @Volatile
    private var listener: ((Int, String?) -> Unit)? = null

    private var receiverRegistered = false

    /** Whether this app may install packages ("install unknown apps" is allowed). */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** The settings screen where the user allows this app to install packages. */
    fun permissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    fun setListener(listener: (status: Int, message: String?) -> Unit) {
        this.listener = listener
    }

    /** Writes [apk] into a new install session and commits it; the result arrives through the listener. */
    fun install(context: Context, apk: File) {
        val app = context.applicationContext
        registerReceiver(app)
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(apk.length())
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("update.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val status = PendingIntent.getBroadcast(
                    app, sessionId, Intent(ACTION_STATUS).setPackage(app.packageName), flags,
                )
                session.commit(status.intentSender)
            }
        } catch (e: Exception) {
            installer.abandonSession(sessionId)
            throw e
        }
    }

    private fun registerReceiver(app: Context) = synchronized(this) {
        if (receiverRegistered) return
        ContextCompat.registerReceiver(app, StatusReceiver(), IntentFilter(ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Android's own confirmation screen; the final status follows after the user answers.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                }
            }
            listener?.invoke(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }
}
