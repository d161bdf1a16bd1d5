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
}
