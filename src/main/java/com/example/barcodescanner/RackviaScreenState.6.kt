package com.example.barcodescanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.ActivityCompat

// This file shows part 6 of 7 of the RackviaScreenState class. This part holds the
// scan, banner, putaway and camera state properties, the employee and job loaders,
// the diagnostics export and camera permission handling. The members below are
// declared in other parts and are used here:
//   var appLanguage: String
//   var status: String
//   var quantityMode: Boolean
//   var deliojimoSiulymas: Boolean
//   var marsrutasIjungtas: Boolean
//   val sessionState: String
//   val employeeName: String
//   var okAfterScan: Boolean
//   var warehouseHasLocations: Boolean
//   var checkPutawayLocation: Boolean
//   var currentEmployeeId: String
//   var employeeAutoPutawayEnabled: Boolean
//   var jobAutoPutawayEnabled: Boolean
//   var jobZoneConfig: String
//   var jobEmployeeId: String
//   val inventoryHost: RackviaInventoryHost
//   var jobRouteModel: WvRouteModel?
//   var jobRouteLabel: String
//   var jobPlacementTracked: Boolean
//   var scannerVisible: Boolean
//   var scanStarted: Boolean
//   var hasCameraPermission: Boolean
class RackviaScreenState(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val putawaySkippedKeys: SnapshotStateList<String>,
    private val putawayRouteKeyCache: HashMap<String, String>,
    private val employeeStore: RackviaEmployeeStore,
    private val employees: SnapshotStateList<RackviaEmployee>,
    private val employeeZones: SnapshotStateList<String>,
    private val jobZones: SnapshotStateList<String>,
    private val routeStore: RackviaRouteStore,
    putawayMismatchScannedIndexState: MutableState<Int?>,
    putawayOverConfirmIndexState: MutableState<Int?>,
    putawayOverConfirmQtyState: MutableState<Long>,
    showScanConfirmDialogState: MutableState<Boolean>,
    scanConfirmProductIndexState: MutableState<Int?>,
    scanConfirmTitleState: MutableState<String>,
    scanConfirmTextState: MutableState<String>,
    scanBannerKindState: MutableState<String>,
    scanBannerTitleState: MutableState<String>,
    scanBannerTextState: MutableState<String>,
    scanBannerUndoState: MutableState<Boolean>,
    scanIgnoreValueState: MutableState<String>,
    scanIgnoreSeenAtState: MutableState<Long>,
    putawayBatchDoneDismissedState: MutableState<Boolean>,
    modeSwitchWarningRowsState: MutableState<List<Product>?>,
    modeSwitchWarningCountState: MutableState<Int>,
    lastCheckedIndexState: MutableState<Int?>,
    pendingPutawayAssignState: MutableState<Boolean>,
    pendingPutawayOtherLocationState: MutableState<Boolean>,
    otherLocationConfirmState: MutableState<String?>,
    val putawayLocationOriginals: Map<Long, Product>,
    cameraErrorState: MutableState<String>,
    cameraRetryKeyState: MutableState<Int>,
    cameraPermissionBlockedState: MutableState<Boolean>,
) {
    var putawayMismatchScannedIndex by putawayMismatchScannedIndexState
    var putawayOverConfirmIndex by putawayOverConfirmIndexState
    var putawayOverConfirmQty by putawayOverConfirmQtyState
    var showScanConfirmDialog by showScanConfirmDialogState
    lateinit var cameraPermissionLauncher: androidx.activity.result.ActivityResultLauncher<String>
    lateinit var diagnosticsExportLauncher: androidx.activity.result.ActivityResultLauncher<String>
    lateinit var folderPicker: ActivityResultLauncher<Uri>
    lateinit var outputFolderPicker: ActivityResultLauncher<Uri>
    // When set, the next permission result goes to the inventory host rather than the scanner, and
    // this field is cleared.
    private var inventoryCameraRequest: InvCameraTarget? = null
    // Which product (row index) is pending in the scan-confirmation dialog.
    var scanConfirmProductIndex by scanConfirmProductIndexState
    // Title/text shown in the scan-confirmation dialog.
    var scanConfirmTitle by scanConfirmTitleState
    var scanConfirmText by scanConfirmTextState
    // Scan-status banner: kind, title, text and whether undo is offered.
    var scanBannerKind by scanBannerKindState
    var scanBannerTitle by scanBannerTitleState
    var scanBannerText by scanBannerTextState
    var scanBannerUndo by scanBannerUndoState
    var scanIgnoreValue by scanIgnoreValueState
    var scanIgnoreSeenAt by scanIgnoreSeenAtState
    var putawayBatchDoneDismissed by putawayBatchDoneDismissedState
    var modeSwitchWarningRows by modeSwitchWarningRowsState
    var modeSwitchWarningCount by modeSwitchWarningCountState
    var lastCheckedIndex by lastCheckedIndexState
    var pendingPutawayAssign by pendingPutawayAssignState
    var pendingPutawayOtherLocation by pendingPutawayOtherLocationState
    var otherLocationConfirm by otherLocationConfirmState
    var cameraError by cameraErrorState
    var cameraRetryKey by cameraRetryKeyState
    var cameraPermissionBlocked by cameraPermissionBlockedState

    fun onDiagnosticsExportPicked(uri: Uri?) {
        // A null URI means the export picker was cancelled.
        if (uri == null) {
            status = "Diagnostikos eksportas atšauktas"
            return
        }
        val ok = RackviaDiagnosticsLog.exportTo(context, uri)
        status = if (ok) "Diagnostika eksportuota" else "Diagnostikos eksportuoti nepavyko"
        if (ok) playSuccessFeedback(context) else playErrorFeedback(context)
    }

    fun onCameraPermissionResult(granted: Boolean) {
        hasCameraPermission = granted
        val inventoryRequest = inventoryCameraRequest
        if (inventoryRequest != null) {
            // Cleared before the callback so a later permission result is never routed to the same
            // inventory request again.
            inventoryCameraRequest = null
            if (!granted) {
                val activity = context as? Activity
                // Blocked when there is no Activity to ask from, or when Android says no rationale
                // should be shown after a denial. That usually means the system will not show the
                // prompt again.
                cameraPermissionBlocked = activity == null ||
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
            } else {
                cameraPermissionBlocked = false
            }
            // The inventory path returns here without touching the scanner state, the status text
            // or the error feedback.
            inventoryHost.onCameraPermission(inventoryRequest, granted)
            return
        }
        // A grant clears any earlier camera error and the blocked flag, then shows and starts the
        // scanner at once.
        if (granted) {
            cameraPermissionBlocked = false
            cameraError = ""
            scannerVisible = true
            scanStarted = true
            status = "Skenavimas įjungtas"
        } else {
            val activity = context as? Activity
            cameraPermissionBlocked = activity == null ||
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
            status = "Kameros leidimas nesuteiktas"
            playErrorFeedback(context)
        }
    }

    fun reloadEmployees() {
        employees.clear()
        // A failing store leaves the list empty instead of throwing. Clearing first means stale
        // rows never survive a reload.
        employees.addAll(runCatching { employeeStore.listEmployees() }.getOrDefault(emptyList()))
    }

    fun currentEmployeeSettings(): RackviaEmployeeSettings =
        RackviaEmployeeSettings(
            autoPutawayEnabled = employeeAutoPutawayEnabled,
            routeEnabled = marsrutasIjungtas,
            checkPutawayLocation = checkPutawayLocation,
            putawaySuggestion = deliojimoSiulymas,
            quantityMode = quantityMode,
            okAfterScan = okAfterScan,
            warehouseHasLocations = warehouseHasLocations,
            language = appLanguage,
        )

    fun loadEmployeeIntoUi(employee: RackviaEmployee?) {
        currentEmployeeId = employee?.id ?: ""
        val settings = employee?.settings ?: RackviaEmployeeSettings()
        employeeAutoPutawayEnabled = settings.autoPutawayEnabled
        marsrutasIjungtas = settings.routeEnabled
        checkPutawayLocation = settings.checkPutawayLocation
        deliojimoSiulymas = settings.putawaySuggestion
        quantityMode = settings.quantityMode
        okAfterScan = settings.okAfterScan
        warehouseHasLocations = settings.warehouseHasLocations
        // A stored language that normalizes wins and is saved to prefs. Otherwise the current app
        // language is written back to the employee record, with errors ignored. A null employee
        // writes nothing.
        rackviaNormalizeLanguage(settings.language)?.let { lang ->
            appLanguage = lang
            prefs.edit().putString("rackviaLanguage", lang).apply()
        } ?: run {
            if (employee != null) runCatching {
                employeeStore.updateSettings(employee.id, settings.copy(language = appLanguage))
            }
        }
        // Switching employee drops skipped putaway keys and zones. With a null employee the zones
        // stay empty and the saved employee id in prefs is left unchanged.
        putawaySkippedKeys.clear()
        employeeZones.clear()
        employee?.let {
            employeeZones.addAll(runCatching { employeeStore.employeeZones(it.id) }.getOrDefault(emptyList()))
            prefs.edit().putString("rackvia_selected_employee_id", it.id).apply()
        }
    }

    fun reloadJobZoneConfig() {
        // Job data is read only while the session is "ACTIVE". Store failures count as "no job",
        // so the route model becomes null and the label becomes empty.
        val job = if (sessionState == "ACTIVE") runCatching { routeStore.jobRoute() }.getOrNull() else null
        jobRouteModel = job?.model
        jobRouteLabel = job?.label ?: ""
        jobPlacementTracked = if (sessionState == "ACTIVE") runCatching { routeStore.placementTracked() }.getOrDefault(false) else false
        // Cached route keys may belong to the previous route, so they are dropped on every reload.
        putawayRouteKeyCache.clear()
        val config = if (sessionState == "ACTIVE") runCatching { employeeStore.sessionConfig() }.getOrNull() else null
        // Zones are cleared before the early return, so a missing config leaves no job zones and
        // resets all job fields.
        jobZones.clear()
        if (config == null) {
            jobAutoPutawayEnabled = false
            jobZoneConfig = ""
            jobEmployeeId = ""
            return
        }
        jobAutoPutawayEnabled = config.autoPutawayEnabled
        jobZoneConfig = config.zoneConfig
        jobEmployeeId = config.employeeId
        jobZones.addAll(config.zones)
    }

    // Needs both an "ACTIVE" session and a non-blank employee name.
    fun hasActiveJobForZones(): Boolean =
        sessionState == "ACTIVE" && employeeName.isNotBlank()

    fun employeeLocked(): Boolean =
        rackviaEmployeeChangeLocked(sessionState, employeeName)

    fun saveEmployeeSettings(): Boolean {
        val employeeId = currentEmployeeId
        // Settings live on the employee record, so nothing is saved without a selected employee.
        if (employeeId.isBlank()) {
            status = "Pirmiausia pasirinkite darbuotoją – nustatymai saugomi darbuotojui"
            return false
        }
        return try {
            employeeStore.updateSettings(employeeId, currentEmployeeSettings())
            // Reloaded so the employee list shows the settings just stored.
            reloadEmployees()
            true
        } catch (e: Exception) {
            // A null exception message falls back to "nežinoma".
            status = "Nepavyko išsaugoti darbuotojo nustatymų: ${e.message ?: "nežinoma"}"
            playErrorFeedback(context)
            false
        }
    }

    fun changeAppLanguage(lang: String) {
        // A language that does not normalize is ignored entirely, with no state or prefs change.
        val normalized = rackviaNormalizeLanguage(lang) ?: return
        appLanguage = normalized
        prefs.edit().putString("rackviaLanguage", normalized).apply()
        // Prefs are already updated, so the change sticks locally even if the employee update
        // fails silently.
        if (currentEmployeeId.isNotBlank()) runCatching {
            employeeStore.updateSettings(currentEmployeeId, currentEmployeeSettings())
            reloadEmployees()
        }
    }

}
