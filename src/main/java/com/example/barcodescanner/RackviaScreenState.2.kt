package com.example.barcodescanner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import com.example.barcodescanner.license.AndroidKeystoreDeviceKeyManager
import com.example.barcodescanner.license.DeviceKeyProvider
import com.example.barcodescanner.license.JobGrantVerifier
import com.example.barcodescanner.license.LicenseConfig
import com.example.barcodescanner.license.LicenseInstallationStore
import java.util.Collections
import java.util.Locale
import java.util.UUID

/**
 * Holds every piece of screen state in one object. The constructor's MutableState arguments are
 * created by the caller, so their values outlive this object across recreation. Properties and
 * init blocks run top to bottom, so a property may only read what is declared above it.
 */
class RackviaScreenState(
    context: Context,
    importScreenOpenedSaved: MutableState<Boolean>,
    showEmployeeSelectionAgainSaved: MutableState<Boolean>,
    showFinishDialogSaved: MutableState<Boolean>,
    showStartNewConfirmDialogSaved: MutableState<Boolean>,
    startNewAfterSaveSaved: MutableState<Boolean>,
    finishExportErrorSaved: MutableState<String?>,
    historySearchSaved: MutableState<String>
) {
    val context: Context = context
    /**
     * Every preference key read below lives in this one file. License data uses a separate file.
     */
    private val prefs = context.getSharedPreferences("scanner_data", Context.MODE_PRIVATE)
    /** Reaktyvi UI kalba. */
    var appLanguage by RackviaLangState.lang

    /**
     * This block sits right after prefs because init blocks run in declaration order. appLanguage
     * needs prefs to exist first.
     */
    init {
        // Išsaugota kalba, kitaip pagal įrenginio lokalę.
        appLanguage = rackviaNormalizeLanguage(prefs.getString("rackviaLanguage", null))
            ?: if (Locale.getDefault().language == "lt") "lt" else "en"
    }

    internal val localDb = LocalDatabase(context)
    internal val archiveStore = RackviaArchiveStore(context)

    /**
     * The database metadata is read once, at construction. Later changes to it do not reach the
     * fields derived from it.
     */
    private val dbSessionOnStart = localDb.readSessionMetadata()
    /**
     * Database metadata counts only when it has a non-blank sessionId. The same flag picks the
     * source for the id, start time, source name, work mode and employee name. That way these
     * fields never mix database and preference values.
     */
    private val dbHasSessionIdentity = dbSessionOnStart != null && !dbSessionOnStart.sessionId.isNullOrBlank()

    var rackviaSessionId by mutableStateOf(
        if (dbHasSessionIdentity) {
            // Not null here, because dbHasSessionIdentity already checked it.
            dbSessionOnStart!!.sessionId
        } else {
            val saved = prefs.getString("rackviaActiveSessionId", null)
            // A new id is generated only when neither the database nor prefs has one. commit()
            // writes it synchronously, so the next start reuses it instead of creating another
            // session.
            if (!saved.isNullOrBlank()) saved else UUID.randomUUID().toString().also {
                prefs.edit().putString("rackviaActiveSessionId", it).commit()
            }
        }
    )

    /**
     * The default start time is not written back. A session without a saved start time gets a new
     * timestamp on every launch.
     */
    var rackviaSessionStartedAt by mutableStateOf(
        if (dbHasSessionIdentity) dbSessionOnStart!!.startedAt else prefs.getLong(
            "rackviaSessionStartedAt",
            System.currentTimeMillis()
        )
    )

    var rackviaSessionSourceName by mutableStateOf(
        if (dbHasSessionIdentity) dbSessionOnStart!!.sourceFile else prefs.getString(
            "rackviaSessionSourceName",
            ""
        ).orEmpty()
    )

    private val uiHandler = Handler(Looper.getMainLooper())

    // RAM limitas: didesnės DB prekės nekraunamos į recomposition state.
    private val maxProductsInMemory = 2000
    private val maxManualSearchResults = 200
    private val maxFinishDisplayRows = 300

    private val dbProductCountOnStart = localDb.countProducts()

    /**
     * With 1 to 2000 database rows, the rows are loaded into memory. With more than 2000, nothing
     * is loaded. With a count of zero or less, the legacy "products" preference string is used
     * instead.
     */
    private val savedProducts = when {
        dbProductCountOnStart in 1..maxProductsInMemory -> localDb.getAllProducts().map { it.toProduct() }
        dbProductCountOnStart > maxProductsInMemory -> emptyList()
        else -> deserializeProducts(prefs.getString("products", "") ?: "")
    }

    internal val products = mutableStateListOf<Product>().apply {
        if (savedProducts.isNotEmpty()) {
            addAll(savedProducts)
        } else if (dbProductCountOnStart <= 0) {
            addAll(
                listOf(
                    Product(
                        barcode = "47772465",
                        productName = "TEST-001",
                        confirmedCount = 300,
                        confirmedLocation = "I-1-A"
                    ),
                    Product(
                        barcode = "987654321",
                        productName = "TEST-002",
                        confirmedCount = 100,
                        confirmedLocation = "I-2-B"
                    ),
                    Product(
                        barcode = "ABC123",
                        productName = "TEST-003",
                        confirmedCount = 500,
                        confirmedLocation = "I-3-C"
                    )
                )
            )
        }
    }

    var lastBarcode by mutableStateOf(prefs.getString("lastBarcode", "") ?: "")
    var status by mutableStateOf("Paspausk SKENUOTI")
    var isBusy by mutableStateOf(false)
    var busyText by mutableStateOf("")
    var dbRecordCount by mutableStateOf(localDb.countProducts())
    var diagnosticsText by mutableStateOf("")
    var lastProductNr by mutableStateOf(prefs.getString("lastProductNr", "-") ?: "-")
    var lastLocation by mutableStateOf(prefs.getString("lastLocation", "-") ?: "-")
    var quantityMode by mutableStateOf(prefs.getBoolean("quantityMode", true))
    var fractionalQuantitiesEnabled by mutableStateOf(true)
    var deliojimoSiulymas by mutableStateOf(prefs.getBoolean("deliojimoSiulymas", false))
    // MARŠRUTAS jungiklis; be išsaugotos reikšmės — įjungtas.
    var marsrutasIjungtas by mutableStateOf(
        prefs.getBoolean(
            "marsrutasIjungtas",
            true
        )
    )

    // Praleisti putaway raktai, laikomi tik RAM.
    internal val putawaySkippedKeys = mutableStateListOf<String>()
    // Vietos eilutė → routeKey kešas.
    internal val putawayRouteKeyCache = HashMap<String, String>()

    var selectedFolderUri by mutableStateOf(prefs.getString("csvFolderUri", null))
    var importFiles by mutableStateOf<List<CsvFileItem>>(emptyList())
    var importFolderLoading by mutableStateOf(false)
    var importFolderError by mutableStateOf("")
    var importFilesLimit by mutableStateOf(25)
    var importPreviewLoading by mutableStateOf(false)
    var importPreview by mutableStateOf<CsvImportPreview?>(null)

    // Kolonų žemėlapio būsena.
    var columnMapDialog by mutableStateOf(false)
    var columnMapForActiveJob by mutableStateOf(false)
    var columnMapDraft by mutableStateOf(RackviaColumnMapping())
    var columnMapPickField by mutableStateOf<RackviaSourceField?>(null)
    var columnMapNames by mutableStateOf<List<String>>(emptyList())
    var columnMapInfo by mutableStateOf("")
    var columnMapSourceUri by mutableStateOf("")
    var columnMapWizard by mutableStateOf(false)
    var columnMapStats by mutableStateOf<List<String>>(emptyList())
    var columnMapRows by mutableStateOf(0)
    var columnMapHasHeader by mutableStateOf(true)
    var columnMapSuggested by mutableStateOf(RackviaColumnMapping())
    var columnMapKnown by mutableStateOf(false)
    var columnMapUnconfirmed by mutableStateOf(false)
    var columnMapMore by mutableStateOf(false)
    var importConfirmRepeated by mutableStateOf(false)
    var importPreviewError by mutableStateOf("")
    var outputFolderUri by mutableStateOf(prefs.getString("outputFolderUri", null))

    /**
     * The default is true only when products were actually loaded. With 2500 database rows,
     * savedProducts is empty, so the default is false, while sessionState still sees
     * hasSavedProducts = true.
     */
    var csvImported by
        mutableStateOf(prefs.getBoolean("csvImported", savedProducts.isNotEmpty()))

    /**
     * The database session state wins; the preference value is only a fallback.
     */
    var sessionState by mutableStateOf(
        initialSessionState(
            savedState = localDb.readSessionState() ?: prefs.getString("sessionState", null),
            csvImported = csvImported,
            hasSavedProducts = dbProductCountOnStart > 0
        )
    )

    // Saugoma per rotation.
    var importScreenOpened by importScreenOpenedSaved
    var newJobChooserOpened by mutableStateOf(false)
    var pendingNewJobType by mutableStateOf<ScenarioType?>(null)
    // DB → SharedPreferences fallback.
    var workMode by mutableStateOf(
        commercialActiveWorkMode(
            savedMode = if (dbHasSessionIdentity) dbSessionOnStart!!.workMode else prefs.getString(
                "workMode",
                "SUTIKRINIMAS"
            )
        )
    )

    // DB → SharedPreferences fallback.
    var employeeName by mutableStateOf(
        if (dbHasSessionIdentity) dbSessionOnStart!!.employeeName
        else prefs.getString("employeeName", "").orEmpty()
    )
    // Paskutiniųjų įvestų vardų istorija pasirinkimui.
    internal val rememberedEmployees = mutableStateListOf<String>().apply {
        // The stored current name is merged into the remembered history, so it is offered even if
        // the history string lacks it.
        addAll(
            rackviaRememberEmployee(
                rackviaParseEmployeeHistory(prefs.getString("rackvia_employee_history_v1", null)),
                prefs.getString("employeeName", "").orEmpty()
            )
        )
    }
    var workScreenOpened by mutableStateOf(false)

    var showEmployeeSelectionAgain by showEmployeeSelectionAgainSaved
    var returnToFinishSummaryAfterEdit by mutableStateOf(false)

    /**
     * Derived once from the initial sessionState. Later changes to sessionState do not update it.
     */
    var completedScreenAcknowledged by mutableStateOf(sessionState == "COMPLETED")

    var restoredSessionChoicePending by mutableStateOf(sessionState == "ACTIVE")

    var okAfterScan by mutableStateOf(prefs.getBoolean("okAfterScan", true))

    var warehouseHasLocations by mutableStateOf(true)

    var checkPutawayLocation by mutableStateOf(prefs.getBoolean("checkPutawayLocation", true))

    // Darbuotojų registras su nustatymais ir zonomis.
    internal val employeeStore = RackviaEmployeeStore(localDb)
    /**
     * runCatching keeps a failed migration from aborting construction. The failure is reported
     * through status in the init block below. The legacy settings come from the same preference
     * keys as the individual fields above.
     */
    internal val employeeMigration = runCatching {
        // A missing legacy zone key counts as off. The one exception is "autoPadetaSavitarna",
        // which falls back to the "savitarnaVisadaPadeta" value.
        employeeStore.migrateFromV104IfNeeded(
            legacy = RackviaLegacySettings(
                rememberedEmployees = rackviaParseEmployeeHistory(
                    prefs.getString("rackvia_employee_history_v1", null)
                ),
                employeeName = prefs.getString("employeeName", "").orEmpty(),
                settings = RackviaEmployeeSettings(
                    true,
                    prefs.getBoolean("marsrutasIjungtas", true),
                    prefs.getBoolean("checkPutawayLocation", true),
                    prefs.getBoolean("deliojimoSiulymas", false),
                    prefs.getBoolean("quantityMode", true),
                    prefs.getBoolean("okAfterScan", true)
                ),
                zoneSwitches = RACKVIA_LEGACY_ZONE_KEYS
                    .filter { (legacyKey, _) ->
                        prefs.getBoolean(
                            legacyKey,
                            legacyKey == "autoPadetaSavitarna" &&
                                prefs.getBoolean("savitarnaVisadaPadeta", false)
                        )
                    }
                    .map { it.second }
            )
        )
    }
    // Aktyvaus darbo darbuotojas, kitaip pasirinktas arba rastas pagal vardą.
    var currentEmployeeId by mutableStateOf(
        employeeStore.sessionConfig()
            ?.takeIf { sessionState == "ACTIVE" && it.employeeId.isNotBlank() }
            ?.employeeId
            ?: prefs.getString("rackvia_selected_employee_id", null)
                ?.takeIf { employeeStore.getEmployee(it) != null }
            ?: employeeStore.findByName(prefs.getString("employeeName", "").orEmpty())?.id
            ?: ""
    )
    /**
     * Filled eagerly here, then refreshed by reloadEmployees() in the init block. That refresh
     * picks up a record restored there.
     */
    internal val employees = mutableStateListOf<RackviaEmployee>().apply {
        addAll(employeeStore.listEmployees())
    }
    var employeeAutoPutawayEnabled by mutableStateOf(true)
    internal val employeeZones = mutableStateListOf<String>()
    var jobAutoPutawayEnabled by mutableStateOf(false)
    internal val jobZones = mutableStateListOf<String>()
    var jobZoneConfig by mutableStateOf("")
    var jobEmployeeId by mutableStateOf("")

    private val autoZoneStore = RackviaAutoZoneStore(localDb)
    // Darbuotojų maršrutų saugykla.
    private val routeStore = RackviaRouteStore(localDb)
    /**
     * inventoryHostFor(this) runs on first access, not while the constructor is assigning fields.
     */
    private val inventoryHost by lazy { inventoryHostFor(this) }
    // Darbo maršruto būsena.
    var jobRouteModel by mutableStateOf<DbRouteRoute?>(null)
    var jobRouteLabel by mutableStateOf("")
    var jobPlacementTracked by mutableStateOf(false)
    // ZONŲ VALDYMO ekrano būsena.
    var zoneSettingsCatalog by mutableStateOf(listOf<RackviaLocationZoneAssignment>())
    internal val zoneSettingsSelection = mutableStateListOf<String>()
    var zoneSettingsSaved by mutableStateOf(listOf<RackviaLocationZoneAssignment>())
    var zoneSettingsDiff by mutableStateOf<RackviaZoneEditDiff?>(null)
    var zoneSettingsMessage by mutableStateOf("")
    var zoneHistoryUnsynced by mutableStateOf(0)
    // Zonų CSV importo būsena.
    var importZonePreview by mutableStateOf<RackviaImportZonePreview?>(null)
    internal val importZoneSelection = mutableStateListOf<String>()
    var importZoneConfirm by mutableStateOf(false)
    var routeActiveLabel by mutableStateOf("")
    var routeStatusText by mutableStateOf("")
    var routeSyncRunning by mutableStateOf(false)
    var zoneInput by mutableStateOf("")
    var zoneInputError by mutableStateOf("")
    var zonePendingAdd by mutableStateOf<String?>(null)
    var zonePendingAddOnlyCurrent by mutableStateOf(false)
    var zonePendingRemove by mutableStateOf<String?>(null)
    var autoToggleTarget by mutableStateOf<Boolean?>(null)
    var placementConfirm by mutableStateOf<Pair<String, String?>?>(null)
    var deleteEmployeeConfirmId by mutableStateOf<String?>(null)
    var showCsvLocationPicker by mutableStateOf(false)
    var csvLocationFilter by mutableStateOf("")
    var csvLocationChoices by mutableStateOf<List<Pair<String, String?>>>(emptyList())
    var showLegacyZoneReviewDialog by mutableStateOf(false)
    var employeeRenameInput by mutableStateOf("")
    var employeeRenameError by mutableStateOf("")

    // Inventorizacijos darbo zona.
    var inventoryZone by mutableStateOf(prefs.getString("inventoryZone", "").orEmpty())
    var scanningInventoryZone by mutableStateOf(false)
    var inventoryZoneDialog by mutableStateOf(false)
    var inventoryZoneText by mutableStateOf("")
    var inventoryZoneError by mutableStateOf("")
    var inventoryWrongZoneDialog by mutableStateOf(false)
    var inventoryWrongZoneIndex by mutableStateOf<Int?>(null)

    // Prekės tikrinimo pagal barkodą būsena.
    var checkingProductMode by mutableStateOf(false)
    var checkProductOptionsDialog by mutableStateOf(false)
    var checkManualSearchDialog by mutableStateOf(false)
    var checkManualSearchText by mutableStateOf("")
    var checkManualMatches by mutableStateOf<List<CheckProductMatch>>(emptyList())
    var checkManualResultsDialog by mutableStateOf(false)
    var checkResultsFromList by mutableStateOf(false)
    var checkProductInfoDialog by mutableStateOf(false)
    var checkProductInfoTitle by mutableStateOf("TIKRINTI PREKĘ")
    var checkProductInfoText by mutableStateOf("")

    var scannerVisible by mutableStateOf(false)
    var scanStarted by mutableStateOf(false)

    var hasCameraPermission by mutableStateOf(
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    )

    var qtyDialogIndex by mutableStateOf<Int?>(null)
    var qtyText by mutableStateOf("")
    var qtyTextValue by mutableStateOf(TextFieldValue(""))
    var qtyError by mutableStateOf("")

    var putawayQtyDialogIndex by mutableStateOf<Int?>(null)
    var putawayQtyAllowOver by mutableStateOf(false)
    var putawayQtyText by mutableStateOf("")
    var putawayQtyTextValue by mutableStateOf(TextFieldValue(""))
    var putawayQtyError by mutableStateOf("")
    var pendingPutawayIndex by mutableStateOf<Int?>(null)
    var allowOverPutawayLocationIndex by mutableStateOf<Int?>(null)

    var undoIndex by mutableStateOf<Int?>(null)
    var undoProduct by mutableStateOf<Product?>(null)
    var undoText by mutableStateOf("")
    var undoNewMapBarcode by mutableStateOf<String?>(null)
    var showUndoConfirmDialog by mutableStateOf(false)
    var dbUndoAvailable by mutableStateOf(localDb.getLastUndoAction() != null)

    var actionUndoIndex by mutableStateOf<Int?>(null)
    var actionUndoProduct by mutableStateOf<Product?>(null)
    var actionUndoText by mutableStateOf("")
    var actionNewMapBarcode by mutableStateOf<String?>(null)
    var actionUndoRowId by mutableStateOf(0L)

    // Papildomai rastų prekių saugykla.
    internal val extraStore = RackviaExtraFoundStore(
        localDb
    ) {
        // The lambda reads these properties each time it runs. Each call therefore sees the
        // current session, employee and route status, not the values at construction.
        RackviaExtraSource(
            sessionId = rackviaSessionId,
            employeeId = currentEmployeeId,
            routeStatus = routeStore.statusPayload()
        )
    }
    /**
     * If the extra-found rows cannot be read, the list starts empty and construction goes on.
     */
    internal val extraFound = mutableStateListOf<DbExtraFound>().apply {
        addAll(
            try {
                extraStore.list()
            } catch (_: Exception) {
                emptyList()
            }
        )
    }
    var extraForm by mutableStateOf<Pair<Int, String?>?>(null)
    var showExtraList by mutableStateOf(false)
    var extraDeleteConfirmId by mutableStateOf<String?>(null)

    var editProductIndex by mutableStateOf<Int?>(null)
    var editCountText by mutableStateOf("")
    var editPutawayText by mutableStateOf("")
    var editLocationText by mutableStateOf("")
    var editError by mutableStateOf("")
    var showEditOverConfirmDialog by mutableStateOf(false)
    var showEditPutawayOverConfirm by mutableStateOf(false)
    var reachedConfirmIndex by mutableStateOf<Int?>(null)

    var overConfirmIndex by mutableStateOf<Int?>(null)
    var overConfirmQty by mutableStateOf(0L)

    var manualBarcode by mutableStateOf("")
    var manualSearchDialog by mutableStateOf(false)
    var manualSearchText by mutableStateOf("")
    var manualMatches by mutableStateOf<List<ManualProductMatch>>(emptyList())
    var selectProductDialog by mutableStateOf(false)
    var confirmBarcodeMapProduct by mutableStateOf<Product?>(null)

    var locationDialogIndex by mutableStateOf<Int?>(null)
    var locationText by mutableStateOf("")
    var locationError by mutableStateOf("")
    var scanningLocationIndex by mutableStateOf<Int?>(null)
    var wrongLocationDialogIndex by mutableStateOf<Int?>(null)
    var wrongLocationScanned by mutableStateOf("")
    var wrongLocationText by mutableStateOf("")
    var wrongLocationError by mutableStateOf("")

    var showFinishDialog by showFinishDialogSaved
    var showStartNewConfirmDialog by showStartNewConfirmDialogSaved
    var startNewAfterSave by startNewAfterSaveSaved
    var finishExportError by finishExportErrorSaved
    var showArchivePreview by mutableStateOf(false)
    var archivePreviewPage by mutableStateOf(0)
    /**
     * Copies the session id at construction. It does not follow later changes to rackviaSessionId.
     */
    var archivePreviewSessionId by mutableStateOf<String?>(rackviaSessionId)
    var archivePreviewFromHistory by mutableStateOf(false)
    var showHistoryDialog by mutableStateOf(false)
    var historySearch by historySearchSaved
    var historyPage by mutableStateOf(0)
    var archiveReexportInfo by mutableStateOf("")
    // Paskutinis eksporto etapas, atkuriamas iš prefs.
    var lastExportStage by mutableStateOf(prefs.getString("rackviaLastExportStage", "") ?: "")
    var lastExportStageSessionId by mutableStateOf(prefs.getString("rackviaLastExportStageSessionId", "") ?: "")
    var showResetConfirmDialog by mutableStateOf(false)
    var showSettingsDialog by mutableStateOf(false)
    var settingsSection by mutableStateOf("MAIN")
    var showEmployeeDialog by mutableStateOf(false)
    var employeeNameInput by mutableStateOf("")
    var employeeNameError by mutableStateOf("")

    var duplicateBarcodeDialog by mutableStateOf(false)
    var duplicateBarcodeValue by mutableStateOf("")
    var duplicateBarcodeChoices by mutableStateOf<List<Product>>(emptyList())

    var pendingMapCorrectionIndex by mutableStateOf<Int?>(null)
    var pendingMapCorrectionBarcode by mutableStateOf("")

    var putawayMismatchDialog by mutableStateOf(false)
    var putawayMismatchSuggestedIndex by mutableStateOf<Int?>(null)
    var putawayMismatchScannedIndex by mutableStateOf<Int?>(null)
    var putawayOverConfirmIndex by mutableStateOf<Int?>(null)
    var putawayOverConfirmQty by mutableStateOf(0L)

    var showScanConfirmDialog by mutableStateOf(false)
    var scanConfirmProductIndex by mutableStateOf<Int?>(null)
    var scanConfirmTitle by mutableStateOf("NUSKENUOTA")
    var scanConfirmText by mutableStateOf("")
    // Skenavimo pranešimo juosta.
    var scanBannerKind by mutableStateOf("")
    var scanBannerTitle by mutableStateOf("")
    var scanBannerText by mutableStateOf("")
    var scanBannerUndo by mutableStateOf(false)
    var scanIgnoreValue by mutableStateOf("")
    var scanIgnoreSeenAt by mutableStateOf(0L)
    var putawayBatchDoneDismissed by mutableStateOf(false)

    var modeSwitchWarningRows by mutableStateOf<List<DbWindowProduct>?>(null)
    var modeSwitchWarningCount by mutableStateOf(0)

    var lastCheckedIndex by mutableStateOf<Int?>(null)

    var pendingPutawayAssign by mutableStateOf(false)
    var pendingPutawayOtherLocation by mutableStateOf(false)
    var otherLocationConfirm by mutableStateOf<LocSplitState?>(null)
    /**
     * This is a plain map, not snapshot state, so changing it does not trigger recomposition.
     */
    internal val putawayLocationOriginals = mutableMapOf<Int, DbWindowProduct>()

    var cameraError by mutableStateOf("")
    var cameraRetryKey by mutableStateOf(0)
    var cameraPermissionBlocked by mutableStateOf(false)

    /**
     * Runs after status and the employee fields exist. Later assignments to status overwrite
     * earlier ones. If the migration fails and a record is then restored, only the restore message
     * stays visible.
     */
    init {
        employeeMigration.exceptionOrNull()?.let { throwable ->
            status = "Darbuotojų duomenų perkėlimas nepavyko: ${throwable.message ?: "nežinoma"}"
        }
        // The session config is consulted only for an ACTIVE session. Read errors are treated as
        // no config.
        val activeSessionConfig = if (sessionState == "ACTIVE") {
            runCatching { employeeStore.sessionConfig() }.getOrNull()
        } else {
            null
        }
        // An active session may name an employee id missing from the store. The record is then
        // recreated from the session's id and name, so the session keeps its employee.
        if (activeSessionConfig != null &&
            activeSessionConfig.employeeId.isNotBlank() &&
            runCatching { employeeStore.getEmployee(activeSessionConfig.employeeId) }.getOrNull() == null
        ) {
            runCatching {
                employeeStore.ensureEmployeeRecord(activeSessionConfig.employeeId, activeSessionConfig.employeeName)
            }.onSuccess {
                status = "Aktyvaus darbo darbuotojo įrašas atkurtas: ${activeSessionConfig.employeeName}"
            }.onFailure {
                status = "Aktyvaus darbo darbuotojo įrašas nerastas: ${activeSessionConfig.employeeName}"
            }
        }
        // Order matters. The list is reloaded first so a just-restored employee is in it. Then
        // that employee is loaded into the UI, then the job zone config, which may request the
        // legacy review dialog.
        reloadEmployees()
        loadEmployeeIntoUi(runCatching { employeeStore.getEmployee(currentEmployeeId) }.getOrNull())
        reloadJobZoneConfig()
        if (jobZoneConfig == "legacy_review") showLegacyZoneReviewDialog = true
    }

    // Licencijos ir naujinimų būsena.
    private val licenseServer = LicenseConfig.productionServer(context)
    private val licenseVerifier = JobGrantVerifier.production()
    private val deviceKeys: DeviceKeyProvider = AndroidKeystoreDeviceKeyManager()
    val licenseInstallation = LicenseInstallationStore(
        context.getSharedPreferences("warevinto_license", Context.MODE_PRIVATE)
    )
    var updateOffer by mutableStateOf<RackviaUpdateOffer?>(null)
    var updatePhase by mutableStateOf("NONE")
    var updateProgress by mutableStateOf(0f)
    var updateMessage by mutableStateOf("")
    var showUpdateDialog by mutableStateOf(false)
    var updatePostponed by mutableStateOf(false)
    var sessionAccessBlock by mutableStateOf<RackviaSessionAccessBlock?>(null)
    /**
     * synchronizedList guards single calls only. Iterating it still needs a lock on the list
     * itself.
     */
    val backgroundWork: MutableList<Any> = Collections.synchronizedList(ArrayList<Any>())
    var showLicenseDialog by mutableStateOf(false)
    var licenseView by mutableStateOf("OVERVIEW")
    var pendingTrialImport by mutableStateOf<String?>(null)
    var licenseReminderStage by mutableStateOf<String?>(null)
    var licenseBusy by mutableStateOf(false)
    var licenseMessage by mutableStateOf("")
    var licenseMessageIsError by mutableStateOf(false)
    var licenseLastKnown by mutableStateOf(licenseInstallation.lastKnownStatus())
    var licenseConnectionProblem by mutableStateOf<String?>(null)
    var licenseEmailInput by mutableStateOf("")
    var licenseCodeInput by mutableStateOf("")
    var licenseCodeRequested by mutableStateOf(false)
    var licenseResendAvailableAt by mutableStateOf(0L)
    var licenseProCodeInput by mutableStateOf("")
    var lastImportDeny by mutableStateOf<String?>(null)

    /**
     * Kept last so every property above, including the license fields, is assigned before these
     * calls run. Earlier, they could see fields that are still null.
     */
    init {
        refreshSessionAccess()
        resolveLicenseOpsInBackground()
        checkForUpdateInBackground()
        refreshRouteStatus()
        backfillZoneCatalogInBackground()
        syncRoutesAndHistoryInBackground()
    }

}
