package com.example.barcodescanner

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.barcodescanner.license.DeviceKeyProvider
import com.example.barcodescanner.license.JobGrantVerifier
import com.example.barcodescanner.license.LicenseInstallationStore
import com.example.barcodescanner.license.LicenseServerApi

/**
 * Compose recomposes a reader only when a MutableState is assigned or a SnapshotStateList is
 * changed. The plain vals, vars and collections in this class notify no one, so the UI will not
 * redraw when they change.
 */
class RackviaScreenState {
    // --- activity result launchers and pending requests ---
    lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * This is lateinit and must be assigned before its first read, because reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var diagnosticsExportLauncher: ActivityResultLauncher<String>
    lateinit var folderPicker: ActivityResultLauncher<Uri?>
    /**
     * This is private, so only code inside this class can set or clear it.
     */
    private var inventoryCameraRequest: InvCameraTarget? = null
    lateinit var outputFolderPicker: ActivityResultLauncher<Uri?>
    /**
     * This is private, so only code inside this class can set or clear it.
     */
    private var pendingMapChange: RackviaMapChange? = null

    // --- database, import and running-session state ---
    val context: Context
    val prefs: SharedPreferences
    val appLanguage: MutableState<AppLanguage>
    val localDb: LocalDatabase
    val archiveStore: RackviaArchiveStore
    /**
     * This value and the two below are fixed for the lifetime of this object. They do not follow
     * later changes to the database.
     */
    val dbSessionOnStart: DbSessionMetadata
    val dbHasSessionIdentity: Boolean
    val rackviaSessionId: MutableState<String?>
    val rackviaSessionStartedAt: MutableState<String?>
    val rackviaSessionSourceName: MutableState<String?>
    val uiHandler: Handler
    val maxProductsInMemory: Int
    val maxManualSearchResults: Int
    val maxFinishDisplayRows: Int
    val dbProductCountOnStart: Int
    /**
     * This is a read-only list that Compose does not observe. The working, observable copy is
     * products.
     */
    val savedProducts: List<Product>
    val products: SnapshotStateList<Product>
    val lastBarcode: MutableState<String>
    val status: MutableState<String>
    val isBusy: MutableState<Boolean>
    val busyText: MutableState<String>

    // Number of records in the local database.
    private val dbRecordCount: MutableState<Int>
    val diagnosticsText: MutableState<String>
    val lastProductNr: MutableState<String>
    val lastLocation: MutableState<String>
    val quantityMode: MutableState<Boolean>
    val fractionalQuantitiesEnabled: MutableState<Boolean>
    val deliojimoSiulymas: MutableState<Boolean>
    val marsrutasIjungtas: MutableState<Boolean>

    // Keys of putaway items the worker skipped.
    val putawaySkippedKeys: SnapshotStateList<String>

    // Cache of route keys for putaway rows.
    val putawayRouteKeyCache: HashMap<String, String>
    val selectedFolderUri: MutableState<Uri?>

    // --- import preview, column mapping and session state ---
    val importFiles: MutableState<List<ImportCsvFile>>
    val importFolderLoading: MutableState<Boolean>
    val importFolderError: MutableState<String?>
    val importFilesLimit: MutableState<Int>
    val importPreviewLoading: MutableState<Boolean>
    val importPreview: MutableState<ImportPreviewResult?>
    val columnMapDialog: MutableState<Boolean>
    val columnMapForActiveJob: MutableState<Boolean>
    val columnMapDraft: MutableState<CsvColumnMap?>
    val columnMapPickField: MutableState<com.example.barcodescanner.CsvColumnRole?>
    val columnMapNames: MutableState<List<String>>
    val columnMapInfo: MutableState<String?>
    val columnMapSourceUri: MutableState<Uri?>
    val columnMapWizard: MutableState<Boolean>
    val columnMapStats: MutableState<CsvColumnStats?>
    val columnMapRows: MutableState<List<List<String>>>
    val columnMapHasHeader: MutableState<Boolean>
    val columnMapSuggested: MutableState<CsvColumnMap?>
    val columnMapKnown: MutableState<Boolean>
    val columnMapUnconfirmed: MutableState<Boolean>
    val columnMapMore: MutableState<Int>
    val importConfirmRepeated: MutableState<Boolean>
    val importPreviewError: MutableState<String?>
    val outputFolderUri: MutableState<Uri?>
    val csvImported: MutableState<Boolean>
    val sessionState: MutableState<RackviaSessionState>
    val importScreenOpened: MutableState<Boolean>
    val newJobChooserOpened: MutableState<Boolean>
    val pendingNewJobType: MutableState<RackviaWorkJobType?>
    val workMode: MutableState<RackviaWorkMode>
    val employeeName: MutableState<String>
    val rememberedEmployees: SnapshotStateList<String>
    val workScreenOpened: MutableState<Boolean>
    val showEmployeeSelectionAgain: MutableState<Boolean>
    val returnToFinishSummaryAfterEdit: MutableState<Boolean>
    val completedScreenAcknowledged: MutableState<Boolean>
    val restoredSessionChoicePending: MutableState<Boolean>
    val okAfterScan: MutableState<Boolean>

    // Whether the warehouse works with locations.
    val warehouseHasLocations: MutableState<Boolean>
    val checkPutawayLocation: MutableState<Boolean>

    // --- employee setup, importer memory and putaway state ---
    val employeeStore: RackviaEmployeeStore
    /**
     * This is declared as Any, so callers can use nothing of it beyond Any without a cast.
     */
    val employeeMigration: Any
    val currentEmployeeId: MutableState<String?>
    val employees: SnapshotStateList<RackviaEmployee>
    val employeeAutoPutawayEnabled: MutableState<Boolean>
    val employeeZones: SnapshotStateList<String>

    // Job-level auto-putaway settings
    val jobAutoPutawayEnabled: MutableState<Boolean>
    val jobZones: SnapshotStateList<String>

    // Configured auto-zone list order
    val jobZoneConfig: MutableState<List<String>>
    val jobEmployeeId: MutableState<String?>
    val autoZoneStore: RackviaAutoZoneStore
    val routeStore: RackviaRouteStore
    /**
     * The RackviaInventoryHost is created on the first read of value, not when this state is
     * created.
     */
    val inventoryHost: Lazy<RackviaInventoryHost>
    val jobRouteModel: MutableState<RackviaRouteModel?>
    val jobRouteLabel: MutableState<String?>
    val jobPlacementTracked: MutableState<Boolean>

    // --- zone, inventory and manual-check helper state ---
    val zoneSettingsCatalog: MutableState<List<Pair<String, Int>>>
    val zoneSettingsSelection: SnapshotStateList<String>
    /**
     * A new set must be assigned to publish a change, because the state notifies only on
     * assignment.
     */
    val zoneSettingsSaved: MutableState<Set<String>>
    val zoneSettingsDiff: MutableState<RackviaZoneDiff?>
    val zoneSettingsMessage: MutableState<String?>
    val zoneHistoryUnsynced: MutableState<Set<String>>
    val importZonePreview: MutableState<List<Pair<String, Int>>?>
    val importZoneSelection: SnapshotStateList<String>
    val importZoneConfirm: MutableState<Boolean>
    val routeActiveLabel: MutableState<String?>
    val routeStatusText: MutableState<String?>
    val routeSyncRunning: MutableState<Boolean>
    val zoneInput: MutableState<String>
    val zoneInputError: MutableState<String?>
    val zonePendingAdd: MutableState<String?>
    val zonePendingAddOnlyCurrent: MutableState<Boolean>
    val zonePendingRemove: MutableState<String?>
    val autoToggleTarget: MutableState<Boolean?>
    val placementConfirm: MutableState<String?>
    val deleteEmployeeConfirmId: MutableState<String?>
    val showCsvLocationPicker: MutableState<Boolean>
    val csvLocationFilter: MutableState<String>
    val csvLocationChoices: MutableState<List<String>>
    val showLegacyZoneReviewDialog: MutableState<Boolean>
    val employeeRenameInput: MutableState<String>
    val employeeRenameError: MutableState<String?>
    val inventoryZone: MutableState<String?>
    val scanningInventoryZone: MutableState<Boolean>
    val inventoryZoneDialog: MutableState<Boolean>
    val inventoryZoneText: MutableState<String>
    val inventoryZoneError: MutableState<String?>
    val inventoryWrongZoneDialog: MutableState<Boolean>
    val inventoryWrongZoneIndex: MutableState<Int?>
    val checkingProductMode: MutableState<Boolean>
    val checkProductOptionsDialog: MutableState<Boolean>
    val checkManualSearchDialog: MutableState<Boolean>
    val checkManualSearchText: MutableState<String>
    val checkManualMatches: MutableState<List<Int>>
    val checkManualResultsDialog: MutableState<Boolean>
    val checkResultsFromList: MutableState<Boolean>
    val checkProductInfoDialog: MutableState<Boolean>
    val checkProductInfoTitle: MutableState<String>
    val checkProductInfoText: MutableState<String>
    val scannerVisible: MutableState<Boolean>
    val scanStarted: MutableState<Boolean>
    val hasCameraPermission: MutableState<Boolean>
    val qtyDialogIndex: MutableState<Int?>
    val qtyText: MutableState<String>
    val qtyTextValue: MutableState<String>
    val qtyError: MutableState<String?>
    val putawayQtyDialogIndex: MutableState<Int?>
    val putawayQtyAllowOver: MutableState<Boolean>
    val putawayQtyText: MutableState<String>
    val putawayQtyTextValue: MutableState<String>
    val putawayQtyError: MutableState<String?>
    val pendingPutawayIndex: MutableState<Int?>
    val allowOverPutawayLocationIndex: MutableState<Int?>
    val undoIndex: MutableState<Int?>
    val undoProduct: MutableState<String>
    val undoText: MutableState<String>
    val undoNewMapBarcode: MutableState<String?>
    val showUndoConfirmDialog: MutableState<Boolean>
    val dbUndoAvailable: MutableState<Boolean>
    val actionUndoIndex: MutableState<Int?>
    val actionUndoProduct: MutableState<String>
    val actionUndoText: MutableState<String>
    val actionNewMapBarcode: MutableState<String?>
    val actionUndoRowId: MutableState<Long?>
    val extraStore: RackviaExtraFoundStore
    val extraFound: SnapshotStateList<DbExtraFound>
    val extraForm: MutableState<RackviaExtraFoundForm?>
    val showExtraList: MutableState<Boolean>
    val extraDeleteConfirmId: MutableState<String?>
    val editProductIndex: MutableState<Int?>
    val editCountText: MutableState<String>
    val editPutawayText: MutableState<String>
    val editLocationText: MutableState<String>
    val editError: MutableState<String?>
    val showEditOverConfirmDialog: MutableState<Boolean>
    val showEditPutawayOverConfirm: MutableState<Boolean>
    val reachedConfirmIndex: MutableState<Int?>
    val overConfirmIndex: MutableState<Int?>
    val overConfirmQty: MutableState<String>
    val manualBarcode: MutableState<String>
    val manualSearchDialog: MutableState<Boolean>
    val manualSearchText: MutableState<String>
    val manualMatches: MutableState<List<Int>>
    val selectProductDialog: MutableState<Boolean>
    val confirmBarcodeMapProduct: MutableState<Int?>
    val locationDialogIndex: MutableState<Int?>
    val locationText: MutableState<String>
    val locationError: MutableState<String?>
    val scanningLocationIndex: MutableState<Int?>

    val wrongLocationDialogIndex: MutableState<Int?>
    val wrongLocationScanned: MutableState<String?>
    val wrongLocationText: MutableState<String>
    val wrongLocationError: MutableState<String?>
    val showFinishDialog: MutableState<Boolean>
    val showStartNewConfirmDialog: MutableState<Boolean>
    val startNewAfterSave: MutableState<Boolean>
    val finishExportError: MutableState<Boolean>
    val showArchivePreview: MutableState<Boolean>
    val archivePreviewPage: MutableState<Int>
    val archivePreviewSessionId: MutableState<String?>
    val archivePreviewFromHistory: MutableState<Boolean>
    val showHistoryDialog: MutableState<Boolean>
    val historySearch: MutableState<String>
    val historyPage: MutableState<Int>
    val archiveReexportInfo: MutableState<String?>
    val lastExportStage: MutableState<RackviaExportStage?>
    val lastExportStageSessionId: MutableState<String?>
    val showResetConfirmDialog: MutableState<Boolean>
    val showSettingsDialog: MutableState<Boolean>
    val settingsSection: MutableState<SettingsSection>
    val showEmployeeDialog: MutableState<Boolean>
    val employeeNameInput: MutableState<String>
    val employeeNameError: MutableState<String?>
    val duplicateBarcodeDialog: MutableState<Boolean>
    val duplicateBarcodeValue: MutableState<String>
    val duplicateBarcodeChoices: MutableState<List<Int>>
    val pendingMapCorrectionIndex: MutableState<Int?>

    // Barcode of a map correction that is still pending. Null = nothing pending.
    val pendingMapCorrectionBarcode: MutableState<String?>

    // Putaway: the scanned product differs from the suggested one.
    val putawayMismatchDialog: MutableState<Boolean>
    val putawayMismatchSuggestedIndex: MutableState<Int?>
    val putawayMismatchScannedIndex: MutableState<Int?>

    // Putaway: the entered quantity is more than the outstanding remainder. Confirm.
    val putawayOverConfirmIndex: MutableState<Int?>
    val putawayOverConfirmQty: MutableState<String>
    val showScanConfirmDialog: MutableState<Boolean>
    val scanConfirmProductIndex: MutableState<Int?>
    val scanConfirmTitle: MutableState<String>
    val scanConfirmText: MutableState<String>
    val scanBannerKind: MutableState<RackviaScanBannerKind?>
    val scanBannerTitle: MutableState<String>
    val scanBannerText: MutableState<String>
    val scanBannerUndo: MutableState<RackviaPutawayUndoStep?>
    val scanIgnoreValue: MutableState<String?>
    val scanIgnoreSeenAt: MutableState<Long>
    val putawayBatchDoneDismissed: MutableState<Boolean>

    // Warning shown when switching work mode: the affected rows and how many of them.
    val modeSwitchWarningRows: MutableState<List<Product>?>
    val modeSwitchWarningCount: MutableState<Int>
    val lastCheckedIndex: MutableState<Int?>
    /**
     * The outer null means nothing is pending. A present triple may still hold null in any of its
     * three slots, so check the outer value before reading an element.
     */
    val pendingPutawayAssign: MutableState<Triple<Int?, String?, String?>?>
    val pendingPutawayOtherLocation: MutableState<Triple<Int?, String?, String?>?>
    val otherLocationConfirm: MutableState<Triple<Int?, String?, String?>?>
    /**
     * This is a read-only map keyed by Long. Compose does not observe it, and it cannot be changed
     * through this reference.
     */
    val putawayLocationOriginals: Map<Long, Product>
    val cameraError: MutableState<String?>
    val cameraRetryKey: MutableState<Int>
    val cameraPermissionBlocked: MutableState<Boolean>
    /**
     * This is a var, not a state. Assigning a new instance does not recompose anything, and any
     * code that copied the old reference keeps using it.
     */
    var licenseServer: LicenseServerApi
    var licenseVerifier: JobGrantVerifier
    var deviceKeys: DeviceKeyProvider
    var licenseInstallation: LicenseInstallationStore
    val updateOffer: MutableState<UpdateOffer?>
    val updatePhase: MutableState<UpdatePhase>
    val updateProgress: MutableState<Int>
    val updateMessage: MutableState<String?>
    val showUpdateDialog: MutableState<Boolean>
    val updatePostponed: MutableState<Boolean>
    val sessionAccessBlock: MutableState<SessionAccessBlock?>

    // Background threads started for this screen state.
    val backgroundWork: List<Thread>
    val showLicenseDialog: MutableState<Boolean>
    val licenseView: MutableState<AccountLicenseView>
    val pendingTrialImport: MutableState<Boolean>
    val licenseReminderStage: MutableState<Int>
    val licenseBusy: MutableState<Boolean>
    val licenseMessage: MutableState<String?>
    val licenseMessageIsError: MutableState<Boolean>
    val licenseLastKnown: MutableState<AccountLicenseView?>
    val licenseConnectionProblem: MutableState<Boolean>
    val licenseEmailInput: MutableState<String>
    val licenseCodeInput: MutableState<String>
    val licenseCodeRequested: MutableState<Boolean>
    val licenseResendAvailableAt: MutableState<Long>
    val licenseProCodeInput: MutableState<String>
    val lastImportDeny: MutableState<String?>
}
