/*
 * Holds the screen's Compose-observable state and the persistence behind it. Each value is seeded
 * at construction from the local database first, then from SharedPreferences, then from defaults.
 * Field initializers run in declaration order, so session identity, products, session state and
 * employee data are read before the three init blocks. Those blocks repair the active job's
 * employee record, load that employee's settings and job zones into the UI fields, and finally
 * check licence access and start background work. Later calls such as selectEmployeeForSession,
 * setProduct and saveState write changes back to the employee store, the database and the
 * preferences.
 */
package com.example.barcodescanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.barcodescanner.license.AndroidKeystoreDeviceKeyManager
import com.example.barcodescanner.license.ConnectionProblem
import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.license.ContinueDecision
import com.example.barcodescanner.license.DenyReason
import com.example.barcodescanner.license.DeviceKeyProvider
import com.example.barcodescanner.license.JobGrantVerifier
import com.example.barcodescanner.license.LicenseConfig
import com.example.barcodescanner.license.LicenseCoordinator
import com.example.barcodescanner.license.LicenseInstallationStore
import com.example.barcodescanner.license.LicenseStore
import com.example.barcodescanner.license.ServerResult
import com.example.barcodescanner.license.UpdateOffer
import java.util.Collections
import java.util.Locale
import java.util.UUID

/**
 * The MutableState parameters are delegated to directly by the matching properties below. Writes
 * to those properties therefore land in the caller's state objects, which is how they survive
 * rotation as the inline comment says.
 */
class RackviaScreenState(
    context: Context,
    importScreenOpenedSaved: MutableState<Boolean>,
    showEmployeeSelectionAgainSaved: MutableState<Boolean>,
    showFinishDialogSaved: MutableState<Boolean>,
    showStartNewConfirmDialogSaved: MutableState<Boolean>,
    startNewAfterSaveSaved: MutableState<Boolean>,
    finishExportErrorSaved: MutableState<String>,
    historySearchSaved: MutableState<String>
) {
    /**
     * Kept as a plain Context. The camera-permission code casts it to Activity, and when the cast
     * fails a denied permission is treated as permanently blocked.
     */
    val context: Context = context
    // --- activity result launchers and pending requests ---
    lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * The lateinit launchers must be assigned by the hosting screen before any code launches them.
     * Reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var diagnosticsExportLauncher: ActivityResultLauncher<String>
    lateinit var folderPicker: ActivityResultLauncher<Uri?>
    /**
     * Set before asking for the camera permission on behalf of the inventory flow.
     * onCameraPermissionResult clears it and routes the result to inventoryHost instead of opening
     * the main scanner.
     */
    var inventoryCameraRequest: InvCameraTarget? = null
    lateinit var outputFolderPicker: ActivityResultLauncher<Uri?>
    /**
     * setProduct clears this once a counted or put-away change has been saved together with its
     * undo record.
     */
    var pendingMapChange: RackviaMapChange? = null

    /**
     * The "scanner_data" file is the preferences fallback for session identity, toggles and the
     * last scan, and saveState writes it. Licence data goes to a separate preferences file.
     */
    val prefs = context.getSharedPreferences("scanner_data", Context.MODE_PRIVATE)
    /** Reaktyvi UI kalba. */
    var appLanguage by RackviaLangState.lang

    /**
     * This must follow prefs, because initializers run top to bottom. When the normalizer gives
     * null, the language falls back to "lt" only if the device language is Lithuanian, and to "en"
     * otherwise.
     */
    init {
        // Išsaugota kalba, kitaip pagal įrenginio lokalę.
        appLanguage = rackviaNormalizeLanguage(prefs.getString("rackviaLanguage", null))
            ?: if (Locale.getDefault().language == "lt") "lt" else "en"
    }

    /**
     * localDb has to be declared before dbSessionOnStart and the product counts below, which query
     * it during construction.
     */
    internal val localDb = LocalDatabase(context)
    internal val archiveStore = RackviaArchiveStore(context)

    /**
     * Read once at construction. Later metadata changes do not update it.
     */
    private val dbSessionOnStart = localDb.readSessionMetadata()
    /**
     * When true, session id, start time, source name, work mode and employee name all come from
     * the same database row. Otherwise each is read from its own preference key.
     */
    private val dbHasSessionIdentity = dbSessionOnStart != null && !dbSessionOnStart.sessionId.isNullOrBlank()

    /**
     * Resolution order is database session id, then the saved preference id, then a new random
     * UUID. The new id is written with commit(), which is synchronous, so the next launch finds it
     * even if the process dies right after.
     */
    var rackviaSessionId by mutableStateOf(
        if (dbHasSessionIdentity) {
            // The !! holds because dbHasSessionIdentity is only true when dbSessionOnStart is
            // non-null.
            dbSessionOnStart!!.sessionId
        } else {
            val saved = prefs.getString("rackviaActiveSessionId", null)
            // A blank saved id counts as missing, so a fresh UUID replaces it rather than reusing
            // the empty value.
            if (!saved.isNullOrBlank()) saved else UUID.randomUUID().toString().also {
                prefs.edit().putString("rackviaActiveSessionId", it).commit()
            }
        }
    )

    /**
     * A session without a saved start time gets the current time, which is written back so later
     * launches reuse it.
     */
    var rackviaSessionStartedAt by mutableStateOf(
        if (dbHasSessionIdentity) dbSessionOnStart!!.startedAt else if (prefs.contains("rackviaSessionStartedAt")) prefs.getLong(
            "rackviaSessionStartedAt",
            System.currentTimeMillis()
        ) else System.currentTimeMillis().also {
            // The getLong default above is never used, because contains() is checked first. Only a
            // missing key reaches this write.
            prefs.edit().putLong("rackviaSessionStartedAt", it).commit()
        }
    )

    /**
     * Falls back to an empty string when neither the database nor the preferences hold a source
     * name.
     */
    var rackviaSessionSourceName by mutableStateOf(
        if (dbHasSessionIdentity) dbSessionOnStart!!.sourceFile else prefs.getString(
            "rackviaSessionSourceName",
            ""
        ).orEmpty()
    )

    /**
     * Bound to the main looper. resolveLicenseOpsInBackground posts its result through it so that
     * Compose state is written on the main thread.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    // RAM limitas: didesnės DB prekės nekraunamos į recomposition state.
    val maxProductsInMemory = 2000
    val maxManualSearchResults = 200
    val maxFinishDisplayRows = 300

    /**
     * Read once and used only to decide how products are seeded. dbRecordCount queries the count
     * again separately.
     */
    private val dbProductCountOnStart = localDb.countProducts()

    /**
     * Three cases apply. With 1500 rows, all are mapped into memory. With 2500 rows, which is
     * above maxProductsInMemory, nothing is loaded and rows are reached through database queries.
     * With 0 rows, the legacy serialized "products" preference is deserialized instead.
     */
    private val savedProducts = when {
        dbProductCountOnStart in 1..maxProductsInMemory -> localDb.getAllProducts().map { it.toProduct() }
        dbProductCountOnStart > maxProductsInMemory -> emptyList()
        else -> deserializeProducts(prefs.getString("products", "") ?: "")
    }

    /**
     * Starts from savedProducts. Rows for a large database are added later one by one, for example
     * by findLocalIndex.
     */
    internal val products = mutableStateListOf<Product>().apply {
        // The legacy preference list can fill this even when the database is empty.
        if (savedProducts.isNotEmpty()) {
            addAll(savedProducts)
        } else if (dbProductCountOnStart <= 0) {
            addAll(
                listOf(
                    Product(
                        barkodas = "47772465",
                        prekesNr = "TEST-001",
                        gauta = 300,
                        vieta = "I-1-A"
                    ),
                    Product(
                        barkodas = "987654321",
                        prekesNr = "TEST-002",
                        gauta = 100,
                        vieta = "I-2-B"
                    ),
                    Product(
                        barkodas = "ABC123",
                        prekesNr = "TEST-003",
                        gauta = 500,
                        vieta = "I-3-C"
                    )
                )
            )
        }
    }

    /**
     * lastBarcode, lastProductNr and lastLocation are restored from the keys that saveState
     * writes.
     */
    var lastBarcode by mutableStateOf(prefs.getString("lastBarcode", "") ?: "")
    /**
     * This is the single status line. Nearly every action overwrites it, including the init block
     * when migration or record repair runs.
     */
    var status by mutableStateOf("Paspausk SKENUOTI")
    var isBusy by mutableStateOf(false)
    var busyText by mutableStateOf("")
    /**
     * Holds the count as of construction. dbHasProducts also re-queries the database in case this
     * value is stale at zero.
     */
    var dbRecordCount by mutableStateOf(localDb.countProducts())
    var diagnosticsText by mutableStateOf("")
    var lastProductNr by mutableStateOf(prefs.getString("lastProductNr", "-") ?: "-")
    var lastLocation by mutableStateOf(prefs.getString("lastLocation", "-") ?: "-")
    /**
     * These preference values are only initial. The first init block calls loadEmployeeIntoUi,
     * which overwrites quantityMode, the route, putaway and okAfterScan toggles with the selected
     * employee's settings, or with defaults when no employee is found.
     */
    var quantityMode by mutableStateOf(prefs.getBoolean("quantityMode", true))
    /**
     * Starts as true on every launch and is not read from or written to the preferences here.
     */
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

    /**
     * Read from the "csvFolderUri" key, which saveState does not write.
     */
    var selectedFolderUri by mutableStateOf(prefs.getString("csvFolderUri", null))
    var importFiles by mutableStateOf<List<RackviaImportFile>>(emptyList())
    var importFolderLoading by mutableStateOf(false)
    var importFolderError by mutableStateOf("")
    /**
     * Starts at 25 on every launch. It is not persisted.
     */
    var importFilesLimit by mutableStateOf(25)
    var importPreviewLoading by mutableStateOf(false)
    var importPreview by mutableStateOf<RackviaImportPreview?>(null)

    // Kolonų žemėlapio būsena.
    var columnMapDialog by mutableStateOf(false)
    /**
     * Set alongside columnMapDialog to tell whether the mapping edit applies to the job already
     * running.
     */
    var columnMapForActiveJob by mutableStateOf(false)
    var columnMapDraft by mutableStateOf(RackviaColumnMapping())
    var columnMapPickField by mutableStateOf<String?>(null)
    var columnMapNames by mutableStateOf<List<String>>(emptyList())
    var columnMapInfo by mutableStateOf("")
    var columnMapSourceUri by mutableStateOf("")
    var columnMapWizard by mutableStateOf(false)
    var columnMapStats by mutableStateOf<List<RackviaColumnStats>>(emptyList())
    var columnMapRows by mutableStateOf(0)
    var columnMapHasHeader by mutableStateOf(true)
    var columnMapSuggested by mutableStateOf(RackviaColumnMapping())
    var columnMapKnown by mutableStateOf(false)
    var columnMapUnconfirmed by mutableStateOf(false)
    var columnMapMore by mutableStateOf(false)
    var importConfirmRepeated by mutableStateOf(false)
    var importPreviewError by mutableStateOf("")
    /**
     * Persisted by saveState under the same key it is read from.
     */
    var outputFolderUri by mutableStateOf(prefs.getString("outputFolderUri", null))

    var csvImported by
        mutableStateOf(prefs.getBoolean("csvImported", savedProducts.isNotEmpty()))

    /**
     * The database's stored state takes priority over the preference value. initialSessionState
     * also receives whether an import happened and whether the database had rows at start. Code
     * here compares the result against the strings "ACTIVE" and "COMPLETED".
     */
    var sessionState by mutableStateOf(
        initialSessionState(
            storedState = localDb.readSessionState() ?: prefs.getString("sessionState", null),
            imported = csvImported,
            dbHasProducts = dbProductCountOnStart > 0
        )
    )

    // Saugoma per rotation.
    var importScreenOpened by importScreenOpenedSaved
    /**
     * Not persisted, so the new-job chooser is closed after a restart.
     */
    var newJobChooserOpened by mutableStateOf(false)
    var pendingNewJobType by mutableStateOf<String?>(null)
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
        // The parsed history is merged with the preference employee name, not the database session
        // name. A session restored from the database can therefore show a different current name
        // than the history's latest entry.
        addAll(
            rackviaRememberEmployee(
                rackviaParseEmployeeHistory(prefs.getString("rackvia_employee_history_v1", null)),
                prefs.getString("employeeName", "").orEmpty()
            )
        )
    }
    var workScreenOpened by mutableStateOf(false)

    /**
     * Delegates to the caller's saved state. selectEmployeeForSession resets it to false after a
     * successful pick.
     */
    var showEmployeeSelectionAgain by showEmployeeSelectionAgainSaved
    var returnToFinishSummaryAfterEdit by mutableStateOf(false)

    /**
     * A job already COMPLETED at launch starts acknowledged, so the completed screen is not
     * treated as new.
     */
    var completedScreenAcknowledged by mutableStateOf(sessionState == "COMPLETED")

    /**
     * A job that is ACTIVE at launch asks for a resume choice. selectEmployeeForSession clears
     * this flag.
     */
    var restoredSessionChoicePending by mutableStateOf(sessionState == "ACTIVE")

    var okAfterScan by mutableStateOf(prefs.getBoolean("okAfterScan", true))

    /**
     * Has no preference key. Its real value comes from the employee settings applied in
     * loadEmployeeIntoUi.
     */
    var warehouseHasLocations by mutableStateOf(true)

    var checkPutawayLocation by mutableStateOf(prefs.getBoolean("checkPutawayLocation", true))

    // Darbuotojų registras su nustatymais ir zonomis.
    internal val employeeStore = RackviaEmployeeStore(localDb)
    /**
     * runCatching keeps a migration failure from aborting construction. init reads the captured
     * exception and reports it in status. The migration must run before currentEmployeeId is
     * resolved, so that findByName can match records it created.
     */
    internal val employeeMigration = runCatching {
        // The legacy settings are assembled from the old preference keys. The first positional
        // true is the auto-putaway flag, which had no key of its own.
        employeeStore.migrateFromV104IfNeeded(
            legacy = RackviaLegacySettings(
                employeeNames = rackviaParseEmployeeHistory(
                    prefs.getString("rackvia_employee_history_v1", null)
                ),
                lastEmployeeName = prefs.getString("employeeName", "").orEmpty(),
                settings = RackviaEmployeeSettings(
                    true,
                    prefs.getBoolean("marsrutasIjungtas", true),
                    prefs.getBoolean("checkPutawayLocation", true),
                    prefs.getBoolean("deliojimoSiulymas", false),
                    prefs.getBoolean("quantityMode", true),
                    prefs.getBoolean("okAfterScan", true)
                ),
                enabledLegacyZones = RACKVIA_LEGACY_ZONE_KEYS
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
     * Filled here and refilled by reloadEmployees in init, after any missing active-job employee
     * has been recreated.
     */
    internal val employees = mutableStateListOf<RackviaEmployee>().apply {
        addAll(employeeStore.listEmployees())
    }
    /**
     * These employee defaults are replaced in init by loadEmployeeIntoUi.
     */
    var employeeAutoPutawayEnabled by mutableStateOf(true)
    internal val employeeZones = mutableStateListOf<String>()
    /**
     * The job* fields describe the active job's stored configuration rather than the chosen
     * employee's. reloadJobZoneConfig resets them to empty values whenever no job is ACTIVE.
     */
    var jobAutoPutawayEnabled by mutableStateOf(false)
    internal val jobZones = mutableStateListOf<String>()
    var jobZoneConfig by mutableStateOf("")
    var jobEmployeeId by mutableStateOf("")

    /**
     * Shares localDb with the employee and route stores, so all of them write to the same
     * database.
     */
    val autoZoneStore = RackviaAutoZoneStore(localDb)
    // Darbuotojų maršrutų saugykla.
    val routeStore = RackviaRouteStore(localDb)
    /**
     * Wrapped in a function so the lazy initializer below can pass the fully built state.
     */
    private fun createInventoryHost(state: RackviaScreenState): RackviaInventoryHost =
        RackviaInventoryHost(state)

    /**
     * Built on first access, which nothing during construction performs. The host therefore always
     * sees a completely initialized state, for example when a permission result arrives.
     */
    val inventoryHost: RackviaInventoryHost by lazy { createInventoryHost(this) }
    // Darbo maršruto būsena.
    var jobRouteModel by mutableStateOf<WvRouteModel?>(null)
    var jobRouteLabel by mutableStateOf("")
    var jobPlacementTracked by mutableStateOf(false)
    // ZONŲ VALDYMO ekrano būsena.
    var zoneSettingsCatalog by mutableStateOf(listOf<String>())
    internal val zoneSettingsSelection = mutableStateListOf<String>()
    var zoneSettingsSaved by mutableStateOf(listOf<String>())
    var zoneSettingsDiff by mutableStateOf<RackviaZoneDiff?>(null)
    var zoneSettingsMessage by mutableStateOf("")
    /**
     * A counter shown by the zone settings screen. It starts at 0 until background sync code
     * updates it.
     */
    var zoneHistoryUnsynced by mutableStateOf(0)
    // Zonų CSV importo būsena.
    var importZonePreview by mutableStateOf<RackviaImportPreview?>(null)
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
    var placementConfirm by mutableStateOf<RackviaPlacementConfirm?>(null)
    var deleteEmployeeConfirmId by mutableStateOf<String?>(null)
    var showCsvLocationPicker by mutableStateOf(false)
    var csvLocationFilter by mutableStateOf("")
    var csvLocationChoices by mutableStateOf<List<String>>(emptyList())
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
    /**
     * Holds the product row index for the wrong-zone dialog. A null value means the dialog has no
     * target.
     */
    var inventoryWrongZoneIndex by mutableStateOf<Int?>(null)

    // Prekės tikrinimo pagal barkodą būsena.
    var checkingProductMode by mutableStateOf(false)
    var checkProductOptionsDialog by mutableStateOf(false)
    var checkManualSearchDialog by mutableStateOf(false)
    var checkManualSearchText by mutableStateOf("")
    var checkManualMatches by mutableStateOf<List<Product>>(emptyList())
    var checkManualResultsDialog by mutableStateOf(false)
    var checkResultsFromList by mutableStateOf(false)
    var checkProductInfoDialog by mutableStateOf(false)
    var checkProductInfoTitle by mutableStateOf("TIKRINTI PREKĘ")
    var checkProductInfoText by mutableStateOf("")

    var scannerVisible by mutableStateOf(false)
    /**
     * scannerVisible and scanStarted are both switched on by a granted camera permission in
     * onCameraPermissionResult.
     */
    var scanStarted by mutableStateOf(false)

    /**
     * Checked once at construction. onCameraPermissionResult keeps it current afterwards.
     */
    var hasCameraPermission by mutableStateOf(
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    )

    /**
     * A null index means the quantity dialog is closed. Otherwise it holds the products index
     * being edited.
     */
    var qtyDialogIndex by mutableStateOf<Int?>(null)
    var qtyText by mutableStateOf("")
    var qtyTextValue by mutableStateOf(TextFieldValue(""))
    var qtyError by mutableStateOf("")

    var putawayQtyDialogIndex by mutableStateOf<Int?>(null)
    var putawayQtyAllowOver by mutableStateOf(false)
    var putawayQtyText by mutableStateOf("")
    var putawayQtyTextValue by mutableStateOf(TextFieldValue(""))
    var putawayQtyError by mutableStateOf("")
    /**
     * Index fields like this refer to positions in products, so they are valid only while the list
     * is not reordered or shrunk.
     */
    var pendingPutawayIndex by mutableStateOf<Int?>(null)
    var allowOverPutawayLocationIndex by mutableStateOf<Int?>(null)

    var undoIndex by mutableStateOf<Int?>(null)
    var undoProduct by mutableStateOf<Product?>(null)
    var undoText by mutableStateOf("")
    var undoNewMapBarcode by mutableStateOf<String?>(null)
    var showUndoConfirmDialog by mutableStateOf(false)
    /**
     * True at start only if the database already holds an undo action. setProduct sets it once a
     * new undo row is written.
     */
    var dbUndoAvailable by mutableStateOf(localDb.getLastUndoAction() != null)

    var actionUndoIndex by mutableStateOf<Int?>(null)
    /**
     * setProduct treats this as the "before" snapshot. An update counts as the undoable action
     * only when its index and dbId match this snapshot.
     */
    var actionUndoProduct by mutableStateOf<Product?>(null)
    var actionUndoText by mutableStateOf("")
    var actionNewMapBarcode by mutableStateOf<String?>(null)
    /**
     * Starts at 0. setProduct passes the current value into updateProductWithUndo and stores the
     * returned id, so later updates within the same action reuse that row.
     */
    var actionUndoRowId by mutableStateOf(0L)

    // Papildomai rastų prekių saugykla.
    internal val extraStore = RackviaExtraFoundStore(localDb) {
        // The lambda runs on each call rather than once, so it always reflects the current
        // session. It returns the id only when the job is ACTIVE and the id is non-blank, and null
        // otherwise.
        if (sessionState == "ACTIVE") {
            val s = rackviaSessionId
            if (!s.isBlank()) {
                return@RackviaExtraFoundStore s
            }
        }
        null
    }
    /**
     * A failing store read leaves the list empty instead of failing construction.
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
    var extraForm by mutableStateOf<RackviaExtraForm?>(null)
    var showExtraList by mutableStateOf(false)
    var extraDeleteConfirmId by mutableStateOf<Long?>(null)

    var editProductIndex by mutableStateOf<Int?>(null)
    var editCountText by mutableStateOf("")
    var editPutawayText by mutableStateOf("")
    var editLocationText by mutableStateOf("")
    var editError by mutableStateOf("")
    var showEditOverConfirmDialog by mutableStateOf(false)
    var showEditPutawayOverConfirm by mutableStateOf(false)
    /**
     * Set to a products index while a reached-quantity confirmation is pending.
     */
    var reachedConfirmIndex by mutableStateOf<Int?>(null)

    var overConfirmIndex by mutableStateOf<Int?>(null)
    /**
     * Paired with overConfirmIndex to hold the quantity that exceeds the expected amount until the
     * user confirms.
     */
    var overConfirmQty by mutableStateOf(0L)

    var manualBarcode by mutableStateOf("")
    var manualSearchDialog by mutableStateOf(false)
    var manualSearchText by mutableStateOf("")
    var manualMatches by mutableStateOf<List<Product>>(emptyList())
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

    /**
     * The finish and start-new dialog flags and the export error delegate to caller state, so an
     * open dialog survives rotation.
     */
    var showFinishDialog by showFinishDialogSaved
    var showStartNewConfirmDialog by showStartNewConfirmDialogSaved
    var startNewAfterSave by startNewAfterSaveSaved
    var finishExportError by finishExportErrorSaved
    var showArchivePreview by mutableStateOf(false)
    var archivePreviewPage by mutableStateOf(0)
    /**
     * Captures the session id at construction. A later change to rackviaSessionId does not update
     * it.
     */
    var archivePreviewSessionId by mutableStateOf<String?>(rackviaSessionId)
    var archivePreviewFromHistory by mutableStateOf(false)
    var showHistoryDialog by mutableStateOf(false)
    var historySearch by historySearchSaved
    var historyPage by mutableStateOf(0)
    var archiveReexportInfo by mutableStateOf("")
    // Paskutinis eksporto etapas, atkuriamas iš prefs.
    var lastExportStage by mutableStateOf(prefs.getString("rackviaLastExportStage", "") ?: "")
    /**
     * Stored next to lastExportStage so the stage can be matched to the session it belongs to.
     */
    var lastExportStageSessionId by mutableStateOf(prefs.getString("rackviaLastExportStageSessionId", "") ?: "")
    var showResetConfirmDialog by mutableStateOf(false)
    var showSettingsDialog by mutableStateOf(false)
    /**
     * Starts at "MAIN" on every launch. It is not persisted.
     */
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
    /**
     * Together with scanIgnoreValue, this records which value was last set to be ignored and when.
     * It starts at 0.
     */
    var scanIgnoreSeenAt by mutableStateOf(0L)
    var putawayBatchDoneDismissed by mutableStateOf(false)

    var modeSwitchWarningRows by mutableStateOf<List<Product>?>(null)
    var modeSwitchWarningCount by mutableStateOf(0)

    var lastCheckedIndex by mutableStateOf<Int?>(null)

    var pendingPutawayAssign by mutableStateOf(false)
    var pendingPutawayOtherLocation by mutableStateOf(false)
    var otherLocationConfirm by mutableStateOf<String?>(null)
    /**
     * An in-memory map keyed by Long. It is not persisted and is empty after a restart.
     */
    internal val putawayLocationOriginals = mutableMapOf<Long, Product>()

    var cameraError by mutableStateOf("")
    var cameraRetryKey by mutableStateOf(0)
    /**
     * Set by onCameraPermissionResult when a denial comes without a rationale or outside an
     * Activity.
     */
    var cameraPermissionBlocked by mutableStateOf(false)

    /**
     * This block has to follow every field it touches: employeeStore, sessionState, the toggles
     * and the job* fields.
     */
    init {
        // A migration failure is only reported through status. Construction still goes on with
        // whatever the store holds.
        employeeMigration.exceptionOrNull()?.let { throwable ->
            status = "Darbuotojų duomenų perkėlimas nepavyko: ${throwable.message ?: "nežinoma"}"
        }
        // Only an ACTIVE job's stored config is considered. A store error is treated as no config.
        val activeSessionConfig = if (sessionState == "ACTIVE") {
            runCatching { employeeStore.sessionConfig() }.getOrNull()
        } else {
            null
        }
        // Repair runs only when the active job names an employee id that the store cannot return.
        // It recreates the record from the id and name held in the session config.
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
        // Order matters. Reloading first makes any recreated record visible, loading the employee
        // then overwrites the preference-based toggles, and the job config is read last. A failing
        // lookup passes null, which yields default settings and an empty employee id.
        reloadEmployees()
        loadEmployeeIntoUi(runCatching { employeeStore.getEmployee(currentEmployeeId) }.getOrNull())
        reloadJobZoneConfig()
        // The "legacy_review" zone config opens the legacy zone review dialog at startup.
        if (jobZoneConfig == "legacy_review") showLegacyZoneReviewDialog = true
    }

    // Licencijos ir naujinimų būsena.
    private val licenseServer = LicenseConfig.productionServer(context)
    /**
     * The verifier, device key manager and server config are fixed for the object's lifetime.
     * licenseCoordinator combines them with a new LicenseStore on each call.
     */
    private val licenseVerifier = JobGrantVerifier.production()
    private val deviceKeys: DeviceKeyProvider = AndroidKeystoreDeviceKeyManager()
    /**
     * Licence installation data lives in its own preferences file, separate from "scanner_data".
     */
    val licenseInstallation = LicenseInstallationStore(
        context.getSharedPreferences("warevinto_license", Context.MODE_PRIVATE)
    )
    var updateOffer by mutableStateOf<UpdateOffer?>(null)
    var updatePhase by mutableStateOf("NONE")
    var updateProgress by mutableStateOf(0f)
    var updateMessage by mutableStateOf("")
    var showUpdateDialog by mutableStateOf(false)
    var updatePostponed by mutableStateOf(false)
    var sessionAccessBlock by mutableStateOf<ContinueBlock?>(null)
    /**
     * Background threads are added to a synchronized list, so the list can be used from more than
     * one thread.
     */
    val backgroundWork: MutableList<Any> = Collections.synchronizedList(ArrayList<Any>())
    var showLicenseDialog by mutableStateOf(false)
    var licenseView by mutableStateOf("OVERVIEW")
    var pendingTrialImport by mutableStateOf<RackviaImportPreview?>(null)
    var licenseReminderStage by mutableStateOf<Int?>(null)
    var licenseBusy by mutableStateOf(false)
    var licenseMessage by mutableStateOf("")
    var licenseMessageIsError by mutableStateOf(false)
    /**
     * Seeded from the installation store. applyLicenseResult re-reads it after each background
     * licence refresh.
     */
    var licenseLastKnown by mutableStateOf(licenseInstallation.lastKnownStatus())
    var licenseConnectionProblem by mutableStateOf<ConnectionProblem?>(null)
    var licenseEmailInput by mutableStateOf("")
    var licenseCodeInput by mutableStateOf("")
    var licenseCodeRequested by mutableStateOf(false)
    /**
     * Starts at 0 on every launch. It is not persisted.
     */
    var licenseResendAvailableAt by mutableStateOf(0L)
    var licenseProCodeInput by mutableStateOf("")
    var lastImportDeny by mutableStateOf<DenyReason?>(null)

    /**
     * This block must come after the licence fields. If it ran before their initializers, the
     * licence fields would still be unassigned when refreshSessionAccess builds a coordinator. The
     * first call also sets the database write lock before any background work starts.
     */
    init {
        refreshSessionAccess()
        resolveLicenseOpsInBackground()
        checkForUpdateInBackground()
        refreshRouteStatus()
        backfillZoneCatalogInBackground()
        syncRoutesAndHistoryInBackground()
    }

    /**
     * A null uri means the document picker was dismissed. No file is written in that case.
     */
    fun onDiagnosticsExportPicked(uri: Uri?) {
        if (uri == null) {
            status = "Diagnostikos eksportas atšauktas"
            return
        }
        val ok = RackviaDiagnosticsLog.exportTo(context, uri)
        status = if (ok) "Diagnostika eksportuota" else "Diagnostikos eksportuoti nepavyko"
        if (ok) playSuccessFeedback(context) else playErrorFeedback(context)
    }

    /**
     * An inventory camera request takes priority. The result goes to inventoryHost and the main
     * scanner is not opened.
     */
    fun onCameraPermissionResult(granted: Boolean) {
        hasCameraPermission = granted
        val inventoryRequest = inventoryCameraRequest
        if (inventoryRequest != null) {
            inventoryCameraRequest = null
            if (!granted) {
                // After a denial, a false rationale result is the platform's sign that it will not
                // show the prompt again. Without an Activity the rationale cannot be asked at all,
                // so both cases count as blocked.
                val activity = context as? Activity
                cameraPermissionBlocked = activity == null ||
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
            } else {
                cameraPermissionBlocked = false
            }
            // The early return keeps an inventory permission result from also starting the main
            // scanner.
            inventoryHost.onCameraPermission(inventoryRequest, granted)
            return
        }
        // A grant clears any earlier camera error and blocked flag before showing the scanner.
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

    /**
     * A store failure leaves the list empty rather than keeping stale entries.
     */
    fun reloadEmployees() {
        employees.clear()
        employees.addAll(runCatching { employeeStore.listEmployees() }.getOrDefault(emptyList()))
    }

    /**
     * Snapshots the live UI toggles and the current language. saveEmployeeSettings and
     * changeAppLanguage persist this snapshot to the employee record.
     */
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

    /**
     * A null employee clears the id and applies default settings. If the stored language
     * normalizes, it becomes the app language and is saved to preferences. Otherwise the
     * employee's record is updated with the current app language, and failures there are ignored.
     * Skipped putaway keys are cleared on every call. Zones and the remembered selection are
     * refreshed only for a non-null employee.
     */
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
        rackviaNormalizeLanguage(settings.language)?.let { lang ->
            appLanguage = lang
            prefs.edit().putString("rackviaLanguage", lang).apply()
        } ?: run {
            if (employee != null) runCatching {
                employeeStore.updateSettings(employee.id, settings.copy(language = appLanguage))
            }
        }
        putawaySkippedKeys.clear()
        employeeZones.clear()
        employee?.let {
            employeeZones.addAll(runCatching { employeeStore.employeeZones(it.id) }.getOrDefault(emptyList()))
            prefs.edit().putString("rackvia_selected_employee_id", it.id).apply()
        }
    }

    fun reloadJobZoneConfig() {
        // All route, placement and zone values come from the stores only while the job is ACTIVE.
        // Store errors count as no value.
        val job = if (sessionState == "ACTIVE") runCatching { routeStore.jobRoute() }.getOrNull() else null
        jobRouteModel = job?.model
        jobRouteLabel = job?.label ?: ""
        jobPlacementTracked = if (sessionState == "ACTIVE") runCatching { routeStore.placementTracked() }.getOrDefault(false) else false
        // The route key cache is cleared because the route model it was built from may have
        // changed.
        putawayRouteKeyCache.clear()
        val config = if (sessionState == "ACTIVE") runCatching { employeeStore.sessionConfig() }.getOrNull() else null
        jobZones.clear()
        // With no active config, the job fields are reset to off and empty, so a finished job
        // leaves no zones behind.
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

    /**
     * Zone editing for the job requires an ACTIVE session that already has an employee name.
     */
    fun hasActiveJobForZones(): Boolean =
        sessionState == "ACTIVE" && employeeName.isNotBlank()

    fun employeeLocked(): Boolean =
        rackviaEmployeeChangeLocked(sessionState, employeeName)

    /**
     * Returns false without saving when no employee is selected, or when the store write throws.
     * The failure is reported through status.
     */
    fun saveEmployeeSettings(): Boolean {
        val employeeId = currentEmployeeId
        if (employeeId.isBlank()) {
            status = "Pirmiausia pasirinkite darbuotoją – nustatymai saugomi darbuotojui"
            return false
        }
        return try {
            employeeStore.updateSettings(employeeId, currentEmployeeSettings())
            reloadEmployees()
            true
        } catch (e: Exception) {
            status = "Nepavyko išsaugoti darbuotojo nustatymų: ${e.message ?: "nežinoma"}"
            playErrorFeedback(context)
            false
        }
    }

    /**
     * An unrecognized language is ignored entirely. A failure to store the language in the
     * employee's settings is swallowed, while the preference write still happens.
     */
    fun changeAppLanguage(lang: String) {
        val normalized = rackviaNormalizeLanguage(lang) ?: return
        appLanguage = normalized
        prefs.edit().putString("rackviaLanguage", normalized).apply()
        if (currentEmployeeId.isNotBlank()) runCatching {
            employeeStore.updateSettings(currentEmployeeId, currentEmployeeSettings())
            reloadEmployees()
        }
    }

    /**
     * Stores the employee, assigns them to the active session if there is one,
     * and remembers the name in the preferences history.
     */
    fun selectEmployeeForSession(rawName: String) {
        // The name is cleaned before the blank check, so input made only of spaces is rejected.
        val value = rackviaCleanEmployeeName(rawName)
        if (value.isBlank()) {
            employeeNameError = "Vardas privalomas"
            playErrorFeedback(context)
            return
        }
        // While the job is locked to its employee, no store or preference write happens.
        if (employeeLocked()) {
            employeeNameError = "Darbuotojo keisti negalima, kol darbas neužbaigtas. Dabartinis: $employeeName"
            playErrorFeedback(context)
            return
        }
        // createOrGet reuses a stored employee with the same name if one exists.
        val storedEmployee = try {
            employeeStore.createOrGet(value)
        } catch (e: Exception) {
            employeeNameError = "Nepavyko išsaugoti darbuotojo: ${e.message ?: "nežinoma"}"
            playErrorFeedback(context)
            return
        }
        val activeSession = sessionState == "ACTIVE"
        // In an active job the session assignment must succeed, or nothing further is written.
        // Outside a job, a failing touch is ignored.
        if (activeSession) {
            try {
                employeeStore.assignEmployeeToActiveSession(storedEmployee)
            } catch (e: Exception) {
                employeeNameError = "Nepavyko įrašyti darbuotojo į sesiją: ${e.message ?: "nežinoma"}"
                playErrorFeedback(context)
                return
            }
        } else {
            runCatching { employeeStore.touch(storedEmployee.id) }
        }
        val nextHistory = rackviaRememberEmployee(rememberedEmployees.toList(), storedEmployee.name)
        // commit() is synchronous. Its result decides which status text is shown at the end.
        val persisted = prefs.edit()
            .putString("employeeName", storedEmployee.name)
            .putString("rackvia_selected_employee_id", storedEmployee.id)
            .putString("rackvia_employee_history_v1", rackviaEncodeEmployeeHistory(nextHistory))
            .commit()
        rememberedEmployees.clear()
        rememberedEmployees.addAll(nextHistory)
        // employeeName changes only for an active session. Outside a job, the new name lives only
        // in preferences until saveState or the next launch.
        if (activeSession) employeeName = storedEmployee.name
        // The employee is re-read so that stored settings and zones are applied. The object from
        // createOrGet is used when the read finds nothing.
        val loaded = employeeStore.getEmployee(storedEmployee.id)
        loadEmployeeIntoUi(loaded ?: storedEmployee)
        reloadEmployees()
        reloadJobZoneConfig()
        employeeNameInput = storedEmployee.name
        showEmployeeSelectionAgain = false
        employeeNameError = ""
        showEmployeeDialog = false
        restoredSessionChoicePending = false
        status = if (persisted) "Darbuotojas: ${storedEmployee.name}." else "Darbuotojas įrašytas, bet nepavyko atnaujinti vardų istorijos."
    }

    /**
     * The legacy "products" key is removed because products live in the database. apply() writes
     * asynchronously, and session id, start time and source name are not written here.
     */
    fun saveState() {
        prefs.edit()
            .remove("products")
            .putBoolean("csvImported", csvImported)
            .putString("sessionState", sessionState)
            .putString("workMode", workMode)
            .putString("employeeName", employeeName)
            .putString("inventoryZone", inventoryZone)
            .putString("lastBarcode", lastBarcode)
            .putString("lastProductNr", lastProductNr)
            .putString("lastLocation", lastLocation)
            .putString("outputFolderUri", outputFolderUri)
            .apply()
    }

    /**
     * For example, a product with dbId 42 that is absent from memory fails both matches and is
     * appended. The next lookup then finds it by dbId.
     */
    fun findLocalIndex(product: Product): Int {
        // dbId is the stable row identity — check it first
        val dbIndex = if (product.dbId > 0) products.indexOfFirst { it.dbId == product.dbId } else -1
        if (dbIndex != -1) return dbIndex
        // Fallback: match on barcode, normalized product number and location (padeta is not compared).
        val legacy = products.indexOfFirst {
            it.barkodas == product.barkodas &&
            normalizeText(it.prekesNr) == normalizeText(product.prekesNr) &&
            it.vieta == product.vieta
        }
        if (legacy != -1) return legacy
        // Row exists in DB but not yet in memory — add it so caller can mutate it
        if (product.dbId > 0) {
            products.add(product)
            return products.lastIndex
        }
        // Returns -1 only for a product that has no database row and no match in memory.
        return -1
    }

    /**
     * An out-of-range index is ignored. A product with dbId 0 or less changes only in memory.
     */
    fun setProduct(index: Int, product: Product) {
        if (index !in products.indices) return
        products[index] = product
        if (product.dbId > 0) {
            // When this update is the action being undone, it is saved together with its undo record.
            val before = actionUndoProduct
            val isTargetUpdate = before != null && actionUndoIndex == index && before.dbId == product.dbId
            if (!isTargetUpdate) {
                localDb.updateProduct(product.toDbProduct(workMode))
                return
            }
            // A map change is attached only when the counted or put-away quantity differs from the
            // snapshot.
            val mapChange = if (product.suskaiciuota != before.suskaiciuota ||
                product.padeta != before.padeta) {
                pendingMapChangeFor(product)
            } else {
                null
            }
            // The returned id is passed back in on the next call. An action that updates the same
            // row twice therefore keeps one undo record.
            actionUndoRowId = localDb.updateProductWithUndo(
                before.toDbProduct(workMode),
                product.toDbProduct(workMode),
                actionUndoRowId,
                actionNewMapBarcode,
                actionUndoText,
                mapChange
            )
            if (mapChange != null) pendingMapChange = null
            if (actionUndoRowId > 0) dbUndoAvailable = true
        }
    }

    fun dbProductsByPrekesNrExact(prekesNr: String): List<Product> =
        localDb.findProductsByPrekesNrExact(prekesNr).map { it.toProduct() }

    /**
     * Checks the cached count first. The live query covers a cached zero that has gone stale.
     */
    fun dbHasProducts(): Boolean = dbRecordCount > 0 || localDb.countProducts() > 0

    /**
     * Builds a new coordinator on every call. The Android ID hash is passed as a lambda, so the
     * coordinator computes it only if it needs it.
     */
    fun licenseCoordinator(): LicenseCoordinator = LicenseCoordinator(
        server = licenseServer,
        verifier = licenseVerifier,
        keys = deviceKeys,
        store = LicenseStore(localDb) { System.currentTimeMillis() },
        installation = licenseInstallation,
        appVersionCode = rackviaAppVersionCode(context),
        androidIdSha256 = { rackviaAndroidIdSha256(context) },
        appVersionName = rackviaAppVersionName(context)
    )

    /**
     * Only an ACTIVE session is checked. An exception is treated as a missing licence binding,
     * which blocks the session. Any block also sets localDb.sessionWriteLocked, and a non-blocked
     * decision clears both the block and the lock.
     */
    fun refreshSessionAccess(): ContinueBlock? {
        val block = if (sessionState == "ACTIVE") {
            val decision = runCatching {
                licenseCoordinator().checkSessionAccess(rackviaSessionId)
            }.getOrElse { ContinueDecision.Blocked(ContinueBlock.NoLicenseBinding) }
            (decision as? ContinueDecision.Blocked)?.block
        } else null
        sessionAccessBlock = block
        localDb.sessionWriteLocked = block != null
        return block
    }

    /**
     * Runs on a plain thread: first the pending operations are resolved, then the status is
     * refreshed. Failures in either step are swallowed, and a failed refresh posts null.
     */
    fun resolveLicenseOpsInBackground() {
        val work = Thread {
            runCatching { licenseCoordinator().resolvePending() }
            val status = runCatching { licenseCoordinator().refreshStatus() }.getOrNull()
            uiHandler.post { applyLicenseResult(status) }
        }
        backgroundWork.add(work)
        work.start()
    }

    /**
     * A null result leaves the connection problem unchanged. Unreachable records its problem, and
     * any other result clears it. The last known status is re-read in every case.
     */
    fun applyLicenseResult(result: ServerResult<*>?) {
        if (result != null) {
            licenseConnectionProblem = if (result is ServerResult.Unreachable) result.problem else null
        }
        licenseLastKnown = licenseInstallation.lastKnownStatus()
    }
}
