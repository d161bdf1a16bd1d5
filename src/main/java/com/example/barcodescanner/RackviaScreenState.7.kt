/*
 * Holds the Compose-observable state behind the license and update dialogs, together with lateinit
 * handles to the Android context, preferences, local database, UI handler, product and employee
 * lists, and the license services. Each property delegated to mutableStateOf is snapshot state, so
 * assigning it makes composables that read it recompose. The lateinit fields hold no value until
 * assigned, and reading one earlier throws UninitializedPropertyAccessException.
 */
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
    /**
     * These private handles can only be assigned from inside this class, so it must set them
     * before any member reads them.
     */
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    private lateinit var localDb: LocalDatabase
    private lateinit var uiHandler: Handler
    private lateinit var products: SnapshotStateList<Product>
    private lateinit var rememberedEmployees: SnapshotStateList<String>
    private lateinit var employeeStore: RackviaEmployeeStore

    /**
     * A plain nullable field rather than snapshot state, so changing it does not by itself trigger
     * recomposition.
     */
    private var pendingMapChange: RackviaMapChange? = null

    /**
     * Public lateinit, so code outside the class can assign the license server, verifier, key
     * provider and installation store.
     */
    lateinit var licenseServer: LicenseServerApi

    lateinit var licenseVerifier: JobGrantVerifier

    lateinit var deviceKeys: DeviceKeyProvider

    lateinit var licenseInstallation: LicenseInstallationStore

    // Threads started for background license work.
    internal val backgroundWork: MutableList<Thread> = java.util.concurrent.CopyOnWriteArrayList()








    /**
     * The explicit nullable type is needed here because mutableStateOf(null) alone cannot infer
     * UpdateOffer.
     */
    var updateOffer: UpdateOffer? by mutableStateOf(null)

    var updatePhase by mutableStateOf("")

    var updateProgress by mutableStateOf(0f)

    var updateMessage by mutableStateOf("")

    var showUpdateDialog by mutableStateOf(false)

    var updatePostponed by mutableStateOf(false)

    // null while continuing the active session is allowed.
    var sessionAccessBlock: ContinueBlock? by mutableStateOf(null)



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

}
