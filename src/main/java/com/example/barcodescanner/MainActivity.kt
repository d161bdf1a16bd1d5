/*
 * Starts the app and chooses its first screen. onCreate opens the local database once, before any
 * UI, and turns a failure into a message string. RackviaRootContent shows the scanner screen when
 * there is no message, and otherwise a static error screen that includes the message.
 * BarcodeScannerScreen keeps the UI flags and work fields in saveable state and wraps them in one
 * RackviaScreenState. It then registers four activity-result launchers on that state and lets the
 * state draw the screen, with each launcher's result sent back to a matching method on the state.
 */
package com.example.barcodescanner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The app's one Activity. The database is opened once before the UI; when that fails (for example an
 * upgrade that cannot carry old quantities over to hundredths), the error screen shows its message.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the database open, so anything that fails later in onCreate happens
        // with the handler already set.
        RackviaDiagnosticsLog.installCrashHandler(this)
        // Reading writableDatabase forces the open, create or upgrade to run now, and use closes
        // the helper afterwards; a null result means the open succeeded, and an exception without
        // a message falls back to its toString.
        val dbOpenError = runCatching { LocalDatabase(this).use { it.writableDatabase } }
            .exceptionOrNull()?.let { it.message ?: it.toString() }
        setContent { RackviaRootContent(dbOpenError) }
    }
}

// Views
@Composable
fun RackviaRootContent(dbOpenError: String?) {
    // The return keeps the error column below from also being composed on the normal path.
    if (dbOpenError == null) {
        BarcodeScannerScreen()
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Nepavyko atidaryti Warevinto duomenų bazės",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Senas darbas gali turėti kiekių, kurių neįmanoma tiksliai perkelti į 0,01. Duomenų automatiškai netriname ir neapvaliname.",
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = "Priežastis: $dbOpenError")
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Jei telefone yra saugotinų darbų, neišvalykite programėlės duomenų – pirmiausia išsaugokite senos DB kopiją. Jei tai tik bandymų telefonas ir duomenys nereikalingi, programėlės duomenis galima išvalyti Android nustatymuose.",
        )
    }
}

@Composable
fun BarcodeScannerScreen() {
    val context = LocalContext.current
    // rememberSaveable keeps these Booleans and Strings across configuration changes and process
    // recreation.
    val hasCameraPermissionState = rememberSaveable { mutableStateOf(false) }
    val secondFlagState = rememberSaveable { mutableStateOf(false) }
    val showLogsState = rememberSaveable { mutableStateOf(false) }
    val showFinishWorkDialogState = rememberSaveable { mutableStateOf(false) }
    val showActiveWorkReportState = rememberSaveable { mutableStateOf(false) }
    val workCodeState = rememberSaveable { mutableStateOf("") }
    val workContractorState = rememberSaveable { mutableStateOf("") }
    // Plain remember rebuilds this object after recreation, but it receives the same saved
    // MutableState instances, so its writes land in saved state. It captures the context from the
    // first composition.
    val scannerState =
        remember {
            RackviaScreenState(
                context,
                hasCameraPermissionState,
                secondFlagState,
                showLogsState,
                showFinishWorkDialogState,
                showActiveWorkReportState,
                workCodeState,
                workContractorState,
            )
        }

    // Launchers have to be registered during composition, so each pass reassigns this field before
    // RackviaScreenContent runs and the content always sees the current launcher.
    scannerState.cameraPermissionLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            onResult = { granted ->
                scannerState.onCameraPermissionResult(granted)
            },
        )

    // The folder pickers are two separate OpenDocumentTree launchers, so each result reaches its
    // own handler; the Uri is null when nothing is picked.
    scannerState.folderPicker =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
            onResult = { treeUri: android.net.Uri? ->
                scannerState.onImportFolderPicked(treeUri)
            },
        )

    scannerState.outputFolderPicker =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
            onResult = { treeUri ->
                scannerState.onOutputFolderPicked(treeUri)
            },
        )

    // CreateDocument asks for a new text/plain file; createdFileUri is null when no file is
    // created.
    scannerState.diagnosticsExportLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            contract =
                androidx.activity.result.contract.ActivityResultContracts.CreateDocument(
                    "text/plain",
                ),
            onResult = { createdFileUri ->
                scannerState.onDiagnosticsExportPicked(createdFileUri)
            },
        )
    scannerState.RackviaScreenContent()
}
