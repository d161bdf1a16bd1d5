/*
 * Bundles the Rackvia barcode screen's observable state into one object. The constructor receives
 * Compose MutableState holders, SnapshotStateLists and plain collaborators, keeps the MutableState
 * holders private, and re-exposes each one as a plain read/write property. Each getter reads the
 * holder's value and each setter writes it, so a composable that read, say, isBusy recomposes when
 * any code assigns isBusy, and callers never handle the holder itself. Nothing here validates,
 * clamps or orders values; whatever is assigned, including null for nullable fields, is stored as
 * given. The SnapshotStateLists are exposed directly and notify readers on element edits, whereas
 * putawayRouteKeyCache is a plain HashMap whose changes Compose does not observe.
 */
package com.example.barcodescanner

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.HashMap

// Screen state for the Rackvia barcode flow.
class RackviaScreenState(
    val context: Context,
    val prefs: SharedPreferences,
    private val appLanguageState: androidx.compose.runtime.MutableState<String>,
    val localDb: LocalDatabase,
    val archiveStore: RackviaArchiveStore,
    val dbSessionOnStart: DbSessionMetadata,
    val dbHasSessionIdentity: Boolean,
    private val rackviaSessionIdState: androidx.compose.runtime.MutableState<String>,
    private val rackviaSessionStartedAtState: androidx.compose.runtime.MutableState<Long>,
    private val rackviaSessionSourceNameState: androidx.compose.runtime.MutableState<String>,
    val uiHandler: Handler,
    val maxProductsInMemory: Int,
    val maxManualSearchResults: Int,
    val maxFinishDisplayRows: Int,
    val dbProductCountOnStart: Int,
    val savedProducts: List<Product>,
    val products: SnapshotStateList<Product>,
    private val lastBarcodeState: androidx.compose.runtime.MutableState<String>,
    private val statusState: androidx.compose.runtime.MutableState<String>,
    private val isBusyState: androidx.compose.runtime.MutableState<Boolean>,
    private val busyTextState: androidx.compose.runtime.MutableState<String>,
    private val dbRecordCountState: androidx.compose.runtime.MutableState<Int>,
    private val diagnosticsTextState: androidx.compose.runtime.MutableState<String>,
    private val lastProductNrState: androidx.compose.runtime.MutableState<String>,
    private val lastLocationState: androidx.compose.runtime.MutableState<String>,
    private val quantityModeState: androidx.compose.runtime.MutableState<Boolean>,
    private val fractionalQuantitiesEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    private val deliojimoSiulymasState: androidx.compose.runtime.MutableState<Boolean>,
    private val marsrutasIjungtasState: androidx.compose.runtime.MutableState<Boolean>,
    val putawaySkippedKeys: SnapshotStateList<String>,
    val putawayRouteKeyCache: HashMap<String, String>,
    private val selectedFolderUriState: androidx.compose.runtime.MutableState<String?>,
    private val importFilesState: androidx.compose.runtime.MutableState<List<RackviaImportFile>>,
    private val importFolderLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val importFolderErrorState: androidx.compose.runtime.MutableState<String>,
    private val importFilesLimitState: androidx.compose.runtime.MutableState<Int>,
    private val importPreviewLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val importPreviewState: androidx.compose.runtime.MutableState<RackviaImportPreview?>,
    private val columnMapDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val columnMapForActiveJobState: androidx.compose.runtime.MutableState<Boolean>,
    private val columnMapDraftState: androidx.compose.runtime.MutableState<RackviaColumnMapping>,
    private val columnMapPickFieldState: androidx.compose.runtime.MutableState<String?>,
    private val columnMapNamesState: androidx.compose.runtime.MutableState<List<String>>,
    private val columnMapInfoState: androidx.compose.runtime.MutableState<String>,
    private val columnMapSourceUriState: androidx.compose.runtime.MutableState<String>,
    private val columnMapWizardState: androidx.compose.runtime.MutableState<Boolean>,
    private val columnMapStatsState: androidx.compose.runtime.MutableState<List<RackviaColumnStats>>,
    private val columnMapRowsState: androidx.compose.runtime.MutableState<Int>,
    private val columnMapHasHeaderState: androidx.compose.runtime.MutableState<Boolean>,
    private val columnMapSuggestedState: androidx.compose.runtime.MutableState<RackviaColumnMapping>,
    private val columnMapKnownState: androidx.compose.runtime.MutableState<Boolean>,
    private val columnMapUnconfirmedState: androidx.compose.runtime.MutableState<Boolean>,
    private val columnMapMoreState: androidx.compose.runtime.MutableState<Boolean>,
    private val importConfirmRepeatedState: androidx.compose.runtime.MutableState<Boolean>,
    private val importPreviewErrorState: androidx.compose.runtime.MutableState<String>,
    private val outputFolderUriState: androidx.compose.runtime.MutableState<String?>,
    private val csvImportedState: androidx.compose.runtime.MutableState<Boolean>,
    private val sessionStateState: androidx.compose.runtime.MutableState<String>,
    private val importScreenOpenedState: androidx.compose.runtime.MutableState<Boolean>,
    private val newJobChooserOpenedState: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingNewJobTypeState: androidx.compose.runtime.MutableState<String?>,
    private val workModeState: androidx.compose.runtime.MutableState<String>,
    private val employeeNameState: androidx.compose.runtime.MutableState<String>,
    val rememberedEmployees: SnapshotStateList<String>,
    private val workScreenOpenedState: androidx.compose.runtime.MutableState<Boolean>,
    private val showEmployeeSelectionAgainState: androidx.compose.runtime.MutableState<Boolean>,
    private val returnToFinishSummaryAfterEditState: androidx.compose.runtime.MutableState<Boolean>,
    private val completedScreenAcknowledgedState: androidx.compose.runtime.MutableState<Boolean>,
    private val restoredSessionChoicePendingState: androidx.compose.runtime.MutableState<Boolean>,
    private val okAfterScanState: androidx.compose.runtime.MutableState<Boolean>,
    private val warehouseHasLocationsState: androidx.compose.runtime.MutableState<Boolean>,
    private val checkPutawayLocationState: androidx.compose.runtime.MutableState<Boolean>,
    val employeeStore: RackviaEmployeeStore,
    val employeeMigration: Any,
    private val currentEmployeeIdState: androidx.compose.runtime.MutableState<String>,
    val employees: SnapshotStateList<RackviaEmployee>,
    private val employeeAutoPutawayEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    val employeeZones: SnapshotStateList<String>,
    private val jobAutoPutawayEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    val jobZones: SnapshotStateList<String>
) {
    // Reads and writes appLanguageState. Because the holder is passed in rather than created here,
    // every other holder of the same object sees a new language as soon as it is assigned through
    // this property.
    var appLanguage: String
        get() = appLanguageState.value
        set(value) { appLanguageState.value = value }

    // Session identity kept beside rackviaSessionStartedAt and rackviaSessionSourceName. The three
    // are separate holders and nothing here updates them together, so a caller that switches
    // sessions must assign all three, and a read between those assignments can see a mix of old
    // and new values.
    var rackviaSessionId: String
        get() = rackviaSessionIdState.value
        set(value) { rackviaSessionIdState.value = value }

    // Stored as a Long with no conversion, so its unit is whatever callers assign; the only
    // default is the holder's initial value.
    var rackviaSessionStartedAt: Long
        get() = rackviaSessionStartedAtState.value
        set(value) { rackviaSessionStartedAtState.value = value }

    // Paired with rackviaSessionId but not tied to it; changing the source name leaves the id as
    // it was.
    var rackviaSessionSourceName: String
        get() = rackviaSessionSourceNameState.value
        set(value) { rackviaSessionSourceNameState.value = value }

    // Holds the most recently assigned barcode text. Whether assigning the same string again
    // triggers recomposition depends on the holder's equality policy, which is chosen where the
    // holder is created.
    var lastBarcode: String
        get() = lastBarcodeState.value
        set(value) { lastBarcodeState.value = value }

    // Each assignment replaces the previous message outright; there is no queue or history of
    // earlier statuses.
    var status: String
        get() = statusState.value
        set(value) { statusState.value = value }

    // Independent of busyText, so setting isBusy back to false leaves the last busyText in place
    // until a caller assigns new text.
    var isBusy: Boolean
        get() = isBusyState.value
        set(value) { isBusyState.value = value }

    var busyText: String
        get() = busyTextState.value
        set(value) { busyTextState.value = value }

    // Observable count, separate from the fixed constructor value dbProductCountOnStart. The
    // setter only writes the holder and never touches localDb, so callers must keep the two in
    // step themselves.
    var dbRecordCount: Int
        get() = dbRecordCountState.value
        set(value) { dbRecordCountState.value = value }

    var diagnosticsText: String
        get() = diagnosticsTextState.value
        set(value) { diagnosticsTextState.value = value }

    // Kept apart from lastLocation; updating one leaves the other unchanged.
    var lastProductNr: String
        get() = lastProductNrState.value
        set(value) { lastProductNrState.value = value }

    var lastLocation: String
        get() = lastLocationState.value
        set(value) { lastLocationState.value = value }

    var quantityMode: Boolean
        get() = quantityModeState.value
        set(value) { quantityModeState.value = value }

    // Held independently of quantityMode, so nothing here stops fractional quantities from being
    // on while quantityMode is false.
    var fractionalQuantitiesEnabled: Boolean
        get() = fractionalQuantitiesEnabledState.value
        set(value) { fractionalQuantitiesEnabledState.value = value }

    // Whether putaway suggestions are on.
    var deliojimoSiulymas: Boolean
        get() = deliojimoSiulymasState.value
        set(value) { deliojimoSiulymasState.value = value }

    // Whether the route is on.
    var marsrutasIjungtas: Boolean
        get() = marsrutasIjungtasState.value
        set(value) { marsrutasIjungtasState.value = value }
    // --- Import screen state ---
    var selectedFolderUri: String?
        get() = selectedFolderUriState.value
        set(value) { selectedFolderUriState.value = value }
    // Exposed as a read-only List, so readers see a change only when a new list is assigned; the
    // whole list is replaced rather than edited in place.
    var importFiles: List<RackviaImportFile>
        get() = importFilesState.value
        set(value) { importFilesState.value = value }
    // Separate from importFolderError, so loading and an old error can both be set at the same
    // time.
    var importFolderLoading: Boolean
        get() = importFolderLoadingState.value
        set(value) { importFolderLoadingState.value = value }
    // The class never clears this text itself, so an earlier error stays until a caller assigns a
    // new value.
    var importFolderError: String
        get() = importFolderErrorState.value
        set(value) { importFolderErrorState.value = value }
    /** How many files the import-folder screen shows. */
    var importFilesLimit: Int
        get() = importFilesLimitState.value
        set(value) { importFilesLimitState.value = value }
    // Independent of importPreview: a finished load does not set the preview, and assigning a
    // preview does not reset this flag.
    var importPreviewLoading: Boolean
        get() = importPreviewLoadingState.value
        set(value) { importPreviewLoadingState.value = value }
    // Nullable; assigning null is stored like any other value, and importPreviewError is a
    // separate holder that is not cleared along with it.
    var importPreview: RackviaImportPreview?
        get() = importPreviewState.value
        set(value) { importPreviewState.value = value }
    /** Whether the column-mapping dialog is shown. */
    var columnMapDialog: Boolean
        get() = columnMapDialogState.value
        set(value) { columnMapDialogState.value = value }
    /**
     * Is the column-mapping dialog for the active job rather than a new import?
     */
    var columnMapForActiveJob: Boolean
        get() = columnMapForActiveJobState.value
        set(value) { columnMapForActiveJobState.value = value }
    // Separate from columnMapSuggested even though both hold the same type, so assigning a new
    // draft leaves the suggested mapping exactly as it was assigned.
    var columnMapDraft: RackviaColumnMapping
        get() = columnMapDraftState.value
        set(value) { columnMapDraftState.value = value }
    /** The field a header-picker is choosing for (or null = picker hidden). */
    var columnMapPickField: String?
        get() = columnMapPickFieldState.value
        set(value) { columnMapPickFieldState.value = value }
    // Like importFiles, readers see a change only when a new list is assigned.
    var columnMapNames: List<String>
        get() = columnMapNamesState.value
        set(value) { columnMapNamesState.value = value }
    var columnMapInfo: String
        get() = columnMapInfoState.value
        set(value) { columnMapInfoState.value = value }
    /** Uri of the file the column mapping is for. */
    var columnMapSourceUri: String
        get() = columnMapSourceUriState.value
        set(value) { columnMapSourceUriState.value = value }
    /** Is the wizard (step-by-step) variant of the mapping dialog open? */
    var columnMapWizard: Boolean
        get() = columnMapWizardState.value
        set(value) { columnMapWizardState.value = value }
    /** Per-column stats for the mapping wizard. */
    var columnMapStats: List<RackviaColumnStats>
        get() = columnMapStatsState.value
        set(value) { columnMapStatsState.value = value }
    // Plain Int with no range check; zero or a negative count is stored as given.
    var columnMapRows: Int
        get() = columnMapRowsState.value
        set(value) { columnMapRowsState.value = value }
    // Not derived from columnMapNames or columnMapRows; callers assign it directly.
    var columnMapHasHeader: Boolean
        get() = columnMapHasHeaderState.value
        set(value) { columnMapHasHeaderState.value = value }
    var columnMapSuggested: RackviaColumnMapping
        get() = columnMapSuggestedState.value
        set(value) { columnMapSuggestedState.value = value }
    // Held apart from columnMapUnconfirmed, so any combination of the two flags can be stored;
    // this class enforces no rule between them.
    var columnMapKnown: Boolean
        get() = columnMapKnownState.value
        set(value) { columnMapKnownState.value = value }
    var columnMapUnconfirmed: Boolean
        get() = columnMapUnconfirmedState.value
        set(value) { columnMapUnconfirmedState.value = value }
    /** Whether the dialog's "more" panel is open. */
    var columnMapMore: Boolean
        get() = columnMapMoreState.value
        set(value) { columnMapMoreState.value = value }
    /** Re-import confirmed after a repeated-file warning. */
    var importConfirmRepeated: Boolean
        get() = importConfirmRepeatedState.value
        set(value) { importConfirmRepeatedState.value = value }
    // Separate from importFolderError, so a preview failure and a folder failure can be present
    // together.
    var importPreviewError: String
        get() = importPreviewErrorState.value
        set(value) { importPreviewErrorState.value = value }
    // Nullable and independent of selectedFolderUri, so output and input folders can differ, or
    // either can be null while the other is set.
    var outputFolderUri: String?
        get() = outputFolderUriState.value
        set(value) { outputFolderUriState.value = value }
    // --- CSV import state ---
    var csvImported: Boolean
        get() = csvImportedState.value
        set(value) { csvImportedState.value = value }
    // A String rather than an enum, so any text can be assigned; no check against a fixed set of
    // values happens here.
    var sessionState: String
        get() = sessionStateState.value
        set(value) { sessionStateState.value = value }
    var importScreenOpened: Boolean
        get() = importScreenOpenedState.value
        set(value) { importScreenOpenedState.value = value }
    var newJobChooserOpened: Boolean
        get() = newJobChooserOpenedState.value
        set(value) { newJobChooserOpenedState.value = value }
    // Nullable; null is stored as-is, and this property is not reset when newJobChooserOpened
    // changes.
    var pendingNewJobType: String?
        get() = pendingNewJobTypeState.value
        set(value) { pendingNewJobTypeState.value = value }
    // Like sessionState, any string is accepted, with no validation in this class.
    var workMode: String
        get() = workModeState.value
        set(value) { workModeState.value = value }
    // Kept apart from currentEmployeeId and the employees list; assigning a name does not look up
    // or change the id.
    var employeeName: String
        get() = employeeNameState.value
        set(value) { employeeNameState.value = value }
    var workScreenOpened: Boolean
        get() = workScreenOpenedState.value
        set(value) { workScreenOpenedState.value = value }
    // Flags such as this one and workScreenOpened are separate holders, so assigning one never
    // flips another; any ordering between screens is decided by callers.
    var showEmployeeSelectionAgain: Boolean
        get() = showEmployeeSelectionAgainState.value
        set(value) { showEmployeeSelectionAgainState.value = value }
    var returnToFinishSummaryAfterEdit: Boolean
        get() = returnToFinishSummaryAfterEditState.value
        set(value) { returnToFinishSummaryAfterEditState.value = value }
    var completedScreenAcknowledged: Boolean
        get() = completedScreenAcknowledgedState.value
        set(value) { completedScreenAcknowledgedState.value = value }
    // Stored as given; this class sets nothing when a restored session is chosen or dismissed.
    var restoredSessionChoicePending: Boolean
        get() = restoredSessionChoicePendingState.value
        set(value) { restoredSessionChoicePendingState.value = value }

    var okAfterScan: Boolean
        get() = okAfterScanState.value
        set(value) { okAfterScanState.value = value }
    // Held independently of checkPutawayLocation, so both flags can be set in any combination.
    var warehouseHasLocations: Boolean
        get() = warehouseHasLocationsState.value
        set(value) { warehouseHasLocationsState.value = value }
    var checkPutawayLocation: Boolean
        get() = checkPutawayLocationState.value
        set(value) { checkPutawayLocationState.value = value }
    // Not checked against the employees list, so an id with no matching entry is stored as given.
    var currentEmployeeId: String
        get() = currentEmployeeIdState.value
        set(value) { currentEmployeeIdState.value = value }
    // Separate from jobAutoPutawayEnabled; how the employee-level and job-level flags combine is
    // not decided in this class.
    var employeeAutoPutawayEnabled: Boolean
        get() = employeeAutoPutawayEnabledState.value
        set(value) { employeeAutoPutawayEnabledState.value = value }
    // Pairs with the jobZones list passed to the constructor, but assigning this flag does not
    // clear or fill that list.
    var jobAutoPutawayEnabled: Boolean
        get() = jobAutoPutawayEnabledState.value
        set(value) { jobAutoPutawayEnabledState.value = value }

}
