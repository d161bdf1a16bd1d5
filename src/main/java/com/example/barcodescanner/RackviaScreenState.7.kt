package com.example.barcodescanner

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.barcodescanner.license.ConnectionProblem
import com.example.barcodescanner.license.ContinueBlock
import com.example.barcodescanner.license.ContinueDecision
import com.example.barcodescanner.license.DenyReason
import com.example.barcodescanner.license.DeviceKeyProvider
import com.example.barcodescanner.license.JobGrantVerifier
import com.example.barcodescanner.license.LicenseCoordinator
import com.example.barcodescanner.license.LicenseInstallationStore
import com.example.barcodescanner.license.LicenseServerApi
import com.example.barcodescanner.license.LicenseStatus
import com.example.barcodescanner.license.LicenseStore
import com.example.barcodescanner.license.ServerResult
import com.example.barcodescanner.license.UpdateOffer

class RackviaScreenState {
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    private lateinit var localDb: LocalDatabase
    private lateinit var uiHandler: Handler
    private lateinit var products: SnapshotStateList<Product>
    private lateinit var rememberedEmployees: SnapshotStateList<String>
    private lateinit var employeeStore: RackviaEmployeeStore

    private var pendingMapChange: RackviaMapChange? = null

    lateinit var licenseServer: LicenseServerApi

    lateinit var licenseVerifier: JobGrantVerifier

    lateinit var deviceKeys: DeviceKeyProvider

    lateinit var licenseInstallation: LicenseInstallationStore

    // Threads started for background license work.
    internal val backgroundWork: MutableList<Thread> = java.util.concurrent.CopyOnWriteArrayList()

    /**
     * Stores the employee, assigns them to the active session if there is one,
     * and remembers the name in the preferences history.
     */
    fun selectEmployeeForSession(rawName: String) {
        val value = rackviaCleanEmployeeName(rawName)
        if (value.isBlank()) {
            employeeNameError = "Vardas privalomas"
            playErrorFeedback(context)
            return
        }
        if (employeeLocked()) {
            employeeNameError = "Darbuotojo keisti negalima, kol darbas neužbaigtas. Dabartinis: $employeeName"
            playErrorFeedback(context)
            return
        }
        val storedEmployee = try {
            employeeStore.createOrGet(value)
        } catch (e: Exception) {
            employeeNameError = "Nepavyko išsaugoti darbuotojo: ${e.message ?: "nežinoma"}"
            playErrorFeedback(context)
            return
        }
        val activeSession = sessionState == "ACTIVE"
        if (activeSession) {
            try {
                employeeStore.assignEmployeeToActiveSession(storedEmployee)
            } catch (e: Exception) {
                employeeNameError = "Nepavyko įrašyti darbuotojo į sesiją: ${e.message ?: "nežinoma"}"
                playErrorFeedback(context)
                return
            }
        } else {
            // Outside an active session a failed touch is ignored and the selection goes ahead.
            runCatching { employeeStore.touch(storedEmployee.id) }
        }
        val nextHistory = rackviaRememberEmployee(rememberedEmployees.toList(), storedEmployee.name)
        // commit() writes synchronously and returns whether the write succeeded. The in-memory
        // history below is updated even if it failed.
        val persisted = prefs.edit()
            .putString("employeeName", storedEmployee.name)
            .putString("rackvia_selected_employee_id", storedEmployee.id)
            .putString("rackvia_employee_history_v1", rackviaEncodeEmployeeHistory(nextHistory))
            .commit()
        rememberedEmployees.clear()
        rememberedEmployees.addAll(nextHistory)
        // The employee name shown for the session changes only while a session is active.
        if (activeSession) employeeName = storedEmployee.name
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

    fun findLocalIndex(product: Product): Int {
        // dbId is the stable row identity — check it first
        val dbIndex = if (product.dbId > 0) products.indexOfFirst { it.dbId == product.dbId } else -1
        // A product with dbId zero or less is matched only by the fallback fields below.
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
        return -1
    }

    fun setProduct(index: Int, product: Product) {
        if (index !in products.indices) return
        products[index] = product
        // Rows without a dbId are changed in memory only.
        if (product.dbId > 0) {
            // When this update is the action being undone, it is saved together with its undo record.
            val before = actionUndoProduct
            // The undo record is written only when this row is the one held for undo, matched by
            // both list index and dbId.
            val isTargetUpdate = before != null && actionUndoIndex == index && before.dbId == product.dbId
            if (!isTargetUpdate) {
                localDb.updateProduct(product.toDbProduct(workMode))
                return
            }
            // A map change is attached only when the counted or placed value differs from the undo
            // snapshot.
            val mapChange = if (product.suskaiciuota != before.suskaiciuota ||
                product.padeta != before.padeta) {
                pendingMapChangeFor(product)
            } else {
                null
            }
            actionUndoRowId = localDb.updateProductWithUndo(
                before.toDbProduct(workMode),
                product.toDbProduct(workMode),
                actionUndoRowId,
                actionNewMapBarcode,
                actionUndoText,
                mapChange
            )
            // The pending map change is cleared only after it has been handed to the database with
            // this update.
            if (mapChange != null) pendingMapChange = null
            // A row id of zero or less means no undo record was stored, so undo availability is
            // left as it was.
            if (actionUndoRowId > 0) dbUndoAvailable = true
        }
    }

    fun dbProductsByPrekesNrExact(prekesNr: String): List<Product> =
        localDb.findProductsByPrekesNrExact(prekesNr).map { it.toProduct() }

    /**
     * The cached count is checked first, so the database is queried only when it is zero or less.
     */
    fun dbHasProducts(): Boolean = dbRecordCount > 0 || localDb.countProducts() > 0

    fun licenseCoordinator(): LicenseCoordinator = LicenseCoordinator(
        api = licenseServer,
        verifier = licenseVerifier,
        keys = deviceKeys,
        journal = LicenseStore(localDb) { System.currentTimeMillis() },
        installation = licenseInstallation,
        appVersion = rackviaAppVersionCode(context),
        attestation = { rackviaAndroidIdSha256(context) },
        appVersionLabel = rackviaAppVersionName(context)
    )

    var updateOffer: UpdateOffer? by mutableStateOf(null)

    var updatePhase by mutableStateOf("")

    var updateProgress by mutableStateOf(0f)

    var updateMessage by mutableStateOf("")

    var showUpdateDialog by mutableStateOf(false)

    var updatePostponed by mutableStateOf(false)

    // null while continuing the active session is allowed.
    var sessionAccessBlock: ContinueBlock? by mutableStateOf(null)

    fun refreshSessionAccess(): ContinueBlock? {
        val block = if (sessionState == "ACTIVE") {
            // Any exception from the check counts as blocked with NoLicenseBinding, so an error
            // never allows the session to continue.
            val decision = runCatching {
                licenseCoordinator().checkSessionAccess(rackviaSessionId)
            }.getOrElse { ContinueDecision.Blocked(ContinueBlock.NoLicenseBinding) }
            (decision as? ContinueDecision.Blocked)?.block
        } else null
        sessionAccessBlock = block
        // The database write lock always mirrors the block. Outside an active session the block is
        // null, which unlocks writes.
        localDb.setSessionWriteLocked(block != null)
        return block
    }

    /**
     * The thread is kept in backgroundWork before it starts, so it is listed for as long as it may
     * be running.
     */
    fun resolveLicenseOpsInBackground() {
        val work = Thread {
            // A failure while resolving pending operations is ignored so that the status refresh
            // still runs. A failed refresh yields null, which leaves the connection problem
            // unchanged.
            runCatching { licenseCoordinator().resolvePending() }
            val status = runCatching { licenseCoordinator().refreshStatus() }.getOrNull()
            // The Compose state is only written from the handler's thread, never from this worker
            // thread.
            uiHandler.post { applyLicenseResult(status) }
        }
        backgroundWork.add(work)
        work.start()
    }

    var showLicenseDialog by mutableStateOf(false)

    var licenseView by mutableStateOf("")

    var pendingTrialImport: RackviaImportPreview? by mutableStateOf(null)

    var licenseReminderStage: Int? by mutableStateOf(null)

    var licenseBusy by mutableStateOf(false)

    var licenseMessage by mutableStateOf("")

    var licenseMessageIsError by mutableStateOf(false)

    var licenseLastKnown: LicenseStatus? by mutableStateOf(null)

    var licenseConnectionProblem: ConnectionProblem? by mutableStateOf(null)

    var licenseEmailInput by mutableStateOf("")

    var licenseCodeInput by mutableStateOf("")

    var licenseCodeRequested by mutableStateOf(false)

    var licenseResendAvailableAt by mutableStateOf(0L)

    var licenseProCodeInput by mutableStateOf("")

    var lastImportDeny: DenyReason? by mutableStateOf(null)

    fun applyLicenseResult(result: ServerResult<*>?) {
        if (result != null) {
            // A null result keeps the previous connection problem. Any other result clears it
            // unless the server was unreachable.
            licenseConnectionProblem = if (result is ServerResult.Unreachable) result.problem else null
        }
        // The last known status is always reread from the installation store, even when the result
        // is null.
        licenseLastKnown = licenseInstallation.lastKnownStatus()
    }
}
