/*
 * Builds the barcode-scanning screen: a CameraX preview with an ML Kit analyzer that reports
 * decoded values through a callback, and a Compose overlay drawn above it. ContinuousScannerView
 * binds the back camera once the process camera provider is ready, feeds each frame to the
 * scanner, and passes raw values through RackviaScanPresence before delivering them. State shared
 * between camera threads and the main thread lives in atomics, and a stored release lambda undoes
 * the binding when the view leaves composition. Pure helpers build error texts, the putaway "next"
 * line and the big-value font size, and RackviaScanOverlay renders the top bar, banner and result
 * card from caller-supplied state.
 */
package com.example.barcodescanner

import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Laikas, per kurį pakartotinai nuskaitytas tas pats barkodas ignoruojamas. */
internal const val RACKVIA_SCAN_REPEAT_IGNORE_MS = 2_500L

/**
 * Shares the "Toliau:" prefix with the lines built by rackviaPutawayNextLine.
 */
internal const val RACKVIA_PUTAWAY_NO_MORE = "Toliau: daugiau nebėra"

/**
 * Shows a live back-camera preview and calls onBarcodeScanned with a decoded value while enabled
 * is true, and calls onError with a readable message when the camera cannot start or reports an
 * error state.
 */
@Composable
internal fun ContinuousScannerView(
    enabled: Boolean,
    onBarcodeScanned: (String) -> Unit,
    onError: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = context as LifecycleOwner
    // Camera callbacks are created once in the AndroidView factory, so they read these updated
    // states to see the latest callbacks and enabled flag without rebinding the camera.
    val currentOnBarcodeScanned by rememberUpdatedState(onBarcodeScanned)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnError by rememberUpdatedState(onError)
    // A single thread, so analyzer calls run one at a time; it is handed to
    // AnalyzerExecutorDisposable when the view is disposed.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Set after a value is delivered and cleared 1,200 ms later. While it is set, frames are
    // closed unanalysed and late results are dropped. A scan at t=0 therefore allows the next
    // delivery no earlier than about t=1,200 ms.
    val analysisBusy = remember { AtomicBoolean(false) }
    // Receives every result batch with a millisecond timestamp; only a non-blank return value is
    // delivered.
    val repeatPresence = remember { RackviaScanPresence() }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Holds the current teardown action; getAndSet(null) in onDispose makes it run at most once.
    val cameraRelease = remember { AtomicReference<(() -> Unit)?>(null) }
    // The provider future can complete after the view is gone, so its listener checks this flag
    // before binding anything.
    val disposed = remember { AtomicBoolean(false) }

    // Keyed on Unit, so it runs once per entry into composition. Disposal first marks the view
    // disposed so a late provider listener skips binding, then runs the camera teardown, then
    // disposes the executor wrapper.
    DisposableEffect(Unit) {
        val executorDisposable = AnalyzerExecutorDisposable(cameraExecutor)
        onDispose {
            disposed.set(true)
            cameraRelease.getAndSet(null)?.invoke()
            executorDisposable.dispose()
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val previewView = PreviewView(ctx).apply {
                // Fills the view and crops the preview rather than letterboxing it.
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
            val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
            cameraProviderFuture.addListener({
                // A failed provider future is reported through onError and nothing is bound.
                val cameraProvider = try {
                    cameraProviderFuture.get()
                } catch (e: Exception) {
                    currentOnError(rackviaCameraErrorText(e))
                    return@addListener
                }
                // The screen may have been left while the provider was loading; binding then would
                // leave a camera bound with no owner to release it.
                if (disposed.get()) return@addListener
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so slow
                // decoding never builds a queue of stale images.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // Only these linear formats are requested; QR and other 2D symbologies are not in
                // the list.
                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                        Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_CODE_93,
                        Barcode.FORMAT_CODABAR,
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_ITF,
                        Barcode.FORMAT_UPC_A,
                        Barcode.FORMAT_UPC_E,
                    )
                    .build()
                val scanner = BarcodeScanning.getClient(options)
                cameraRelease.set({ scanner.close() })

                // Runs on cameraExecutor. Every path must close imageProxy, because CameraX
                // delivers no further frames to the analyzer until the current one is closed.
                analysis.setAnalyzer(cameraExecutor) { imageProxy: ImageProxy ->
                    val mediaImage = imageProxy.image
                    // Frames are skipped while scanning is disabled, while the image is missing,
                    // or during the busy window after a delivery.
                    if (!currentEnabled || mediaImage == null || analysisBusy.get()) {
                        imageProxy.close()
                        return@setAnalyzer
                    }
                    val image = InputImage.fromMediaImage(
                        mediaImage,
                        imageProxy.imageInfo.rotationDegrees
                    )
                    // Processing is asynchronous. The complete listener closes the frame after
                    // success or failure, and a failed decode is not reported to onError.
                    scanner.process(image)
                        .addOnSuccessListener { barcodes ->
                            if (analysisBusy.get()) return@addOnSuccessListener
                            // rawValue can be null; nulls are passed on unchanged and left for
                            // RackviaScanPresence to handle.
                            val raws = barcodes.map { it.rawValue }
                            // nanoTime is monotonic, so dividing by 1,000,000 gives a millisecond
                            // clock that is unaffected by wall-clock changes; for example,
                            // 5,000,000,000 ns becomes 5,000 ms.
                            val value = repeatPresence.onFrame(raws, System.nanoTime() / 1_000_000L)
                            // compareAndSet lets only one result flip the flag, so two results
                            // finishing together cannot both be delivered.
                            if (!value.isNullOrBlank() && analysisBusy.compareAndSet(false, true)) {
                                currentOnBarcodeScanned(value)
                                // The flag is cleared on the main looper, which ends the busy
                                // window.
                                mainHandler.postDelayed({ analysisBusy.set(false) }, 1_200L)
                            }
                        }
                        .addOnCompleteListener {
                            imageProxy.close()
                        }
                }

                try {
                    // This unbinds every use case on the process-wide provider, including any
                    // bound elsewhere, before this screen binds its own.
                    cameraProvider.unbindAll()
                    // Bound to the activity's lifecycle rather than the composable's, so the
                    // explicit unbind in cameraRelease is what stops the camera when this view is
                    // removed.
                    val camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                    // Parodyti aiškią klaidą vietoj juodo ekrano, kai kamera
                    // užimta, išjungta ir pan.
                    camera.cameraInfo.cameraState.observe(lifecycleOwner) { state ->
                        val err = state.error
                        // A state without an error is ignored; each state change that carries an
                        // error reports it again.
                        if (err != null) {
                            currentOnError(rackviaCameraStateErrorText(err.code))
                        }
                    }
                    // The full teardown removes the state observer, unbinds only this screen's two
                    // use cases, and closes the scanner.
                    cameraRelease.set({
                        camera.cameraInfo.cameraState.removeObservers(lifecycleOwner)
                        cameraProvider.unbind(preview, analysis)
                        scanner.close()
                    })
                } catch (e: Exception) {
                    // When binding fails, the interim scanner-only teardown stays in place.
                    currentOnError(rackviaCameraErrorText(e))
                }
            }, ContextCompat.getMainExecutor(ctx))
            previewView
        },
    )
}

/** Kameros klaidos žinutė su klaidos klasės pavadinimu. */
internal fun rackviaCameraErrorText(e: Throwable): String {
    // The class name comes from the cause when there is one, so an exception wrapping an
    // IllegalStateException shows "IllegalStateException".
    val name = (e.cause ?: e)::class.java.simpleName
    // The check looks at e itself, not its cause, to choose the camera-not-found text.
    return if (e is IllegalArgumentException) {
        "Galinė kamera nerasta arba nepasiekiama ($name)"
    } else {
        "Kameros nepavyko paleisti ($name)"
    }
}

/**
 * Turns a CameraState error code into a user message; unknown codes fall through with the number
 * included, so code 99 becomes "Kameros klaida (kodas 99)".
 */
internal fun rackviaCameraStateErrorText(code: Int): String =
    when (code) {
        // Both the too-many-cameras code and the camera-in-use code get the same message.
        CameraState.ERROR_MAX_CAMERAS_IN_USE,
        CameraState.ERROR_CAMERA_IN_USE,
        -> "Kamerą naudoja kita programa"

        CameraState.ERROR_CAMERA_DISABLED -> "Kamera išjungta įrenginio nustatymuose arba politika"
        CameraState.ERROR_CAMERA_FATAL_ERROR -> "Kameros klaida. Paleiskite programėlę iš naujo"
        CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED ->
            "Kamera nepasiekiama: įjungtas režimas „Netrukdyti“"

        else -> "Kameros klaida (kodas $code)"
    }

/** Kitos dėliojamos prekės eilutė: „Toliau: <prekė> → <vieta> (zona …)“. */
internal fun rackviaPutawayNextLine(prekesNr: String, barkodas: String, vieta: String): String {
    // A blank item number falls back to the barcode.
    val what = prekesNr.ifBlank { barkodas }
    val suf = vieta.trim()
    // Both a blank location and the literal "0" mean no location is set, and the line then asks
    // the user to assign one.
    if (suf.isEmpty() || suf == "0") return "Toliau: $what → priskirti vietą"
    val zona = rackviaLocationZone(suf)
    // The zone is appended only when it is non-null and differs from the whole uppercased
    // location. For example, location "b-03" with zone "B-03" gets no suffix, which avoids
    // repeating the location.
    val zonoje = if (zona != null && zona != suf.uppercase()) " (zona $zona)" else ""
    return "Toliau: $what → $suf$zonoje"
}

/** Didelės reikšmės šrifto dydis pagal teksto ilgį. */
internal fun rackviaBigValueSize(text: String): Int = when {
    // Longer values get smaller sizes: 8 characters give 48, 10 give 38, 14 give 30, and 16 give
    // 24.
    text.length <= 8 -> 48
    text.length <= 11 -> 38
    text.length <= 15 -> 30
    else -> 24
}

/**
 * Skenavimo ekrano perdanga: viršutinė juosta su režimo perjungimu ir uždarymu ✕,
 * pasirenkama pranešimų juosta ir apačioje nuskaitymo rezultato kortelė su mygtukais.
 */
@Composable
internal fun RackviaScanOverlay(
    workMode: String,
    holdingItem: Boolean,
    locationTitle: String,
    putawayAvailable: Boolean,
    switchEnabled: Boolean,
    onSwitch: (String) -> Unit,
    onClose: () -> Unit,
    bannerKind: String,
    bannerTitle: String,
    bannerText: String,
    bannerUndo: Boolean,
    onBannerUndo: () -> Unit,
    bannerUndoLabel: String = "ATŠAUKTI",
    card: RackviaScanCard,
    buttons: List<RackviaScanButton>,
    modeNoteText: String = "Šiame darbe vietų nėra – dėliojimas nereikalingas",
    /** null = nerodyti kiekio jungiklio; kitaip rodo ON/OFF čipą viršuje. */
    quantityMode: Boolean? = null,
    onToggleCountLines: () -> Unit = {},
) {
    // The mode is matched by exact string, so any other workMode value is styled as the
    // non-putaway mode.
    val isPut = workMode == "DĖLIOJIMAS"
    // Holding an item overrides the mode colour, and this chrome colour is reused for the active
    // mode-pill text and the enabled secondary-button labels.
    val chrome = if (holdingItem) Color(0xFF9A4A06) else if (isPut) Color(0xFF1E5AA8) else Color(0xFF5B47A8)
    // This has no holding-item case because the pill it colours is only drawn when no item is
    // held.
    val chromePill = if (isPut) Color(0xFF163F78) else Color(0xFF45358A)
    val chromeSub = if (holdingItem) Color(0xFFFBE7D3) else if (isPut) Color(0xFFDCE7F7) else Color(0xFFE6E0F8)
    val chipHighlightBg = if (holdingItem) Color(0xFFFDEEDF) else if (isPut) Color(0xFFE3EEFB) else Color(0xFFECE8F8)
    val chipHighlightText = if (holdingItem) Color(0xFF7A3A04) else if (isPut) Color(0xFF163F78) else Color(0xFF45358A)
    Column(Modifier.fillMaxSize()) {
        // Viršutinė juosta
        Row(
            Modifier.fillMaxWidth()
                .background(chrome)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The top bar has three states: holding an item shows the location and a locked-mode
            // note, no putaway shows the mode name and modeNoteText, and otherwise it shows the
            // two-mode switch.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (holdingItem) {
                    Text(locationTitle, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Režimo keisti negalima, kol prekė nepadėta", color = chromeSub, fontSize = 13.sp)
                } else if (!putawayAvailable) {
                    Text(workMode, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(modeNoteText, color = chromeSub, fontSize = 13.sp)
                } else {
                    Row(
                        Modifier.fillMaxWidth()
                            .background(chromePill, RoundedCornerShape(26.dp))
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The two mode strings are fixed here, so onSwitch only ever receives one
                        // of them.
                        for (mode in listOf("SUTIKRINIMAS", "DĖLIOJIMAS")) {
                            val active = mode == workMode
                            // The active mode cannot be clicked, and neither mode can be clicked
                            // when switchEnabled is false.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .background(
                                        if (active) Color.White else Color.Transparent,
                                        RoundedCornerShape(22.dp),
                                    )
                                    .clickable(enabled = switchEnabled && !active) { onSwitch(mode) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The font size depends on the translated label for the current
                                // RackviaLangState language: more than 12 characters uses 11 sp.
                                RackviaFitText(
                                    mode,
                                    if (active) chrome else chromeSub,
                                    if (rackviaTranslate(mode, RackviaLangState.lang.value).length > 12) 11.sp else 14.sp,
                                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
                // The quantity chip appears only when quantityMode is non-null and no item is
                // held, and tapping it calls onToggleCountLines.
                if (quantityMode != null && !holdingItem) {
                    Text(
                        if (quantityMode) "KIEKIS: ON" else "KIEKIS: OFF",
                        modifier = Modifier
                            .background(
                                if (quantityMode) Color(0xFFDDF3E5) else Color.White,
                                RoundedCornerShape(16.dp),
                            )
                            .clickable { onToggleCountLines() }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color(if (quantityMode) 0xFF14532D else 0xFF3A414C),
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The close button is always shown and clickable, even while an item is held.
            Box(
                Modifier
                    .size(44.dp)
                    .border(1.5.dp, Color.White, RoundedCornerShape(22.dp))
                    .clickable { onClose() },
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = Color.White, fontSize = 20.sp)
            }
        }
        // Pranešimų juosta
        if (bannerKind.isNotBlank()) {
            // Only "ok" and "error" have their own colour and icon; any other non-blank kind uses
            // the "i" style.
            val bannerBg = when (bannerKind) {
                "ok" -> Color(0xFF1F7A45)
                "error" -> Color(0xFFB3261E)
                else -> Color(0xFF9A4A06)
            }
            Row(
                Modifier.fillMaxWidth()
                    .background(bannerBg)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    when (bannerKind) { "ok" -> "✓"; "error" -> "!"; else -> "i" },
                    color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                )
                Column(Modifier.weight(1f)) {
                    Text(bannerTitle, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (bannerText.isNotBlank())
                        Text(bannerText, color = Color.White, fontSize = 14.sp)
                }
                // The undo label is capped at 120 dp and two lines so a long translation cannot
                // push the banner text away.
                if (bannerUndo) {
                    Box(
                        Modifier
                            .height(44.dp)
                            .border(1.5.dp, Color.White, RoundedCornerShape(22.dp))
                            .clickable { onBannerUndo() }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            bannerUndoLabel,
                            modifier = Modifier.widthIn(max = 120.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
        // The weighted spacer takes the remaining height, which pins the result card to the bottom
        // over the camera preview.
        Spacer(Modifier.weight(1f).fillMaxWidth())
        // Rezultato kortelė
        Column(
            Modifier.fillMaxWidth()
                .background(Color.White, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    card.heading,
                    Modifier.weight(1f),
                    color = Color(card.headingColor),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                if (card.statusChip.isNotBlank()) {
                    // Status kinds are matched like banner kinds: anything other than "ok" or
                    // "error" uses the warning colours.
                    val (chipBg, chipFg) = when (card.statusKind) {
                        "ok" -> Color(0xFFDDF3E5) to Color(0xFF14532D)
                        "error" -> Color(0xFFFBE2E0) to Color(0xFF8C1D18)
                        else -> Color(0xFFFDEEDF) to Color(0xFF7A3A04)
                    }
                    Text(
                        card.statusChip,
                        modifier = Modifier.background(chipBg, RoundedCornerShape(14.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                        color = chipFg, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The big value and its label are drawn only when bigValue is non-blank; a blank
            // bigLabel alone just omits the caption.
            if (card.bigValue.isNotBlank()) {
                Column {
                    if (card.bigLabel.isNotBlank()) {
                        Text(card.bigLabel, color = Color(0xFF5A6270), fontSize = 13.sp)
                    }
                    // The line height is the font size plus 6 sp, so a 38 sp value gets 44 sp
                    // lines.
                    val bigSize = rackviaBigValueSize(card.bigValue)
                    Text(
                        card.bigValue,
                        color = Color(0xFF14171C),
                        fontSize = bigSize.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = (bigSize + 6).sp,
                    )
                }
            }
            if (card.message.isNotBlank()) {
                Text(card.message, color = Color(0xFF14171C), fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            }
            if (card.detail.isNotBlank()) {
                Text(card.detail, color = Color(0xFF5A6270), fontSize = 15.sp)
            }
            if (card.chips.isNotEmpty()) {
                // Chips share the row equally by weight, so many chips make each one narrow;
                // labels are cut to one line with an ellipsis.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (chip in card.chips) {
                        Column(
                            Modifier
                                .weight(1f)
                                .background(
                                    if (chip.highlighted) chipHighlightBg else Color(0xFFF1F3F6),
                                    RoundedCornerShape(12.dp),
                                )
                                .padding(10.dp),
                        ) {
                            Text(
                                chip.label,
                                color = if (chip.highlighted) chipHighlightText else Color(0xFF5A6270),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A highlighted chip uses the mode-dependent highlight colours and a
                            // larger value.
                            Text(
                                chip.value,
                                color = if (chip.highlighted) chipHighlightText else Color(0xFF14171C),
                                fontSize = if (chip.highlighted) 24.sp else 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // Primary buttons are drawn first as full-width stacked buttons, whatever their
            // position in the list; order is kept within each group.
            for (button in buttons.filter { it.primary }) {
                Button(
                    onClick = button.onClick,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = button.enabled,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(button.primaryColor)),
                ) {
                    Text(button.label, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Secondary buttons share one row with equal weights below the primaries.
            val secondary = buttons.filter { !it.primary }
            if (secondary.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (button in secondary) {
                        OutlinedButton(
                            onClick = button.onClick,
                            modifier = Modifier.weight(1f).height(52.dp),
                            enabled = button.enabled,
                            shape = RoundedCornerShape(26.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) {
                            // Labels longer than 13 characters drop to 13 sp and may wrap to two
                            // lines.
                            Text(
                                button.label,
                                color = if (button.enabled) chrome else Color(0xFF9AA3B0),
                                fontSize = if (button.label.length > 13) 13.sp else 15.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                lineHeight = 16.sp,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
            // The next-item line sits under the buttons, limited to two lines with an ellipsis.
            if (card.nextLine.isNotBlank()) {
                Text(
                    card.nextLine,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFE3EEFB), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color(0xFF1E5AA8),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/** Vienas kortelės čipas: etiketė viršuje, didelė reikšmė žemiau. */
@Composable
internal fun RackviaWorkChip(
    label: String,
    value: String,
    bg: Color,
    labelColor: Color,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    // The caller supplies all colours; the value is kept to one line, and unlike the card chips
    // the label never changes size.
    Column(modifier.background(bg, RoundedCornerShape(12.dp)).padding(10.dp)) {
        Text(label, color = labelColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
