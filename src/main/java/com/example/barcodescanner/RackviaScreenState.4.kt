package com.example.barcodescanner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

// State-backed properties for the job, zone settings, zone import, route,
// zone input, inventory, check-product, scanner, quantity and putaway screens.
class RackviaScreenState {

    /**
     * Every backing field below is lateinit and must be assigned before its property is first read
     * or written. Otherwise Kotlin throws UninitializedPropertyAccessException at that access, not
     * when the class is built.
     */
    private lateinit var jobZoneConfigState: MutableState<String>
    private lateinit var jobEmployeeIdState: MutableState<String>
    private lateinit var autoZoneStoreField: RackviaAutoZoneStore
    private lateinit var routeStoreField: RackviaRouteStore
    private lateinit var jobRouteModelState: MutableState<WvRouteModel?>
    private lateinit var jobRouteLabelState: MutableState<String>
    private lateinit var jobPlacementTrackedState: MutableState<Boolean>
    private lateinit var zoneSettingsCatalogState: MutableState<List<String>>
    /**
     * A single SnapshotStateList that is never swapped through this class. Selection changes
     * happen by adding and removing items in place, and Compose sees each change.
     */
    private lateinit var zoneSettingsSelectionField: SnapshotStateList<String>
    private lateinit var zoneSettingsSavedState: MutableState<List<String>>
    private lateinit var zoneSettingsDiffState: MutableState<RackviaZoneDiff?>
    private lateinit var zoneSettingsMessageState: MutableState<String>
    /**
     * Nothing limits this count, so zero, negative and very large values are all stored exactly as
     * given.
     */
    private lateinit var zoneHistoryUnsyncedState: MutableState<Int>
    private lateinit var importZonePreviewState: MutableState<RackviaImportPreview?>
    private lateinit var importZoneSelectionField: SnapshotStateList<String>
    private lateinit var importZoneConfirmState: MutableState<Boolean>
    private lateinit var routeActiveLabelState: MutableState<String>
    private lateinit var routeStatusTextState: MutableState<String>
    private lateinit var routeSyncRunningState: MutableState<Boolean>
    private lateinit var zoneInputState: MutableState<String>
    private lateinit var zoneInputErrorState: MutableState<String>
    private lateinit var zonePendingAddState: MutableState<String?>
    private lateinit var zonePendingAddOnlyCurrentState: MutableState<Boolean>
    private lateinit var zonePendingRemoveState: MutableState<String?>
    /**
     * Three-valued: null is kept apart from false, so callers must check for null before treating
     * this as a plain flag.
     */
    private lateinit var autoToggleTargetState: MutableState<Boolean?>
    private lateinit var placementConfirmState: MutableState<RackviaPlacementConfirm?>
    private lateinit var deleteEmployeeConfirmIdState: MutableState<String?>
    private lateinit var showCsvLocationPickerState: MutableState<Boolean>
    private lateinit var csvLocationFilterState: MutableState<String>
    private lateinit var csvLocationChoicesState: MutableState<List<String>>
    private lateinit var showLegacyZoneReviewDialogState: MutableState<Boolean>
    private lateinit var employeeRenameInputState: MutableState<String>
    private lateinit var employeeRenameErrorState: MutableState<String>
    private lateinit var inventoryZoneState: MutableState<String>
    private lateinit var scanningInventoryZoneState: MutableState<Boolean>
    private lateinit var inventoryZoneDialogState: MutableState<Boolean>
    private lateinit var inventoryZoneTextState: MutableState<String>
    private lateinit var inventoryZoneErrorState: MutableState<String>
    private lateinit var inventoryWrongZoneDialogState: MutableState<Boolean>
    private lateinit var inventoryWrongZoneIndexState: MutableState<Int?>
    private lateinit var checkingProductModeState: MutableState<Boolean>
    private lateinit var checkProductOptionsDialogState: MutableState<Boolean>
    private lateinit var checkManualSearchDialogState: MutableState<Boolean>
    private lateinit var checkManualSearchTextState: MutableState<String>
    private lateinit var checkManualMatchesState: MutableState<List<Product>>
    private lateinit var checkManualResultsDialogState: MutableState<Boolean>
    private lateinit var checkResultsFromListState: MutableState<Boolean>
    private lateinit var checkProductInfoDialogState: MutableState<Boolean>
    private lateinit var checkProductInfoTitleState: MutableState<String>
    private lateinit var checkProductInfoTextState: MutableState<String>
    private lateinit var scannerVisibleState: MutableState<Boolean>
    private lateinit var scanStartedState: MutableState<Boolean>
    private lateinit var hasCameraPermissionState: MutableState<Boolean>
    private lateinit var qtyDialogIndexState: MutableState<Int?>
    private lateinit var qtyTextState: MutableState<String>
    private lateinit var qtyTextValueState: MutableState<TextFieldValue>
    private lateinit var qtyErrorState: MutableState<String>
    private lateinit var putawayQtyDialogIndexState: MutableState<Int?>
    private lateinit var putawayQtyAllowOverState: MutableState<Boolean>
    private lateinit var putawayQtyTextState: MutableState<String>
    private lateinit var putawayQtyTextValueState: MutableState<TextFieldValue>
    private lateinit var putawayQtyErrorState: MutableState<String>
    private lateinit var pendingPutawayIndexState: MutableState<Int?>
    private lateinit var allowOverPutawayLocationIndexState: MutableState<Int?>
    private lateinit var undoIndexState: MutableState<Int?>

    /**
     * Each getter reads a MutableState's value. When read during composition, that read subscribes
     * the caller, and any later assignment through the setter schedules a recomposition.
     */
    var jobZoneConfig: String
        get() = jobZoneConfigState.value
        set(value) {
            jobZoneConfigState.value = value
        }

    var jobEmployeeId: String
        get() = jobEmployeeIdState.value
        set(value) {
            jobEmployeeIdState.value = value
        }

    /**
     * Read-only view of the store field. The store instance can only be replaced through the
     * lateinit field, and nothing in this class does that.
     */
    val autoZoneStore: RackviaAutoZoneStore
        get() = autoZoneStoreField

    val routeStore: RackviaRouteStore
        get() = routeStoreField

    /**
     * Passes in the state object explicitly, so the host is wired to this instance and not to a
     * copy.
     */
    private fun createInventoryHost(state: RackviaScreenState): RackviaInventoryHost =
        RackviaInventoryHost(state)

    /**
     * Built on first access and then reused for the life of this object. The default lazy is
     * synchronized, so concurrent first reads still produce a single host. This first access also
     * needs the lateinit fields the host reads to be set already.
     */
    val inventoryHost: RackviaInventoryHost by lazy { createInventoryHost(this) }

    /**
     * A plain field, not snapshot state. Assigning it does not trigger recomposition, so UI that
     * depends on it must be refreshed by some other state change.
     */
    var inventoryCameraRequest: InvCameraTarget? = null

    var jobRouteModel: WvRouteModel?
        get() = jobRouteModelState.value
        set(model) {
            jobRouteModelState.value = model
        }

    var jobRouteLabel: String
        get() = jobRouteLabelState.value
        set(value) {
            jobRouteLabelState.value = value
        }

    var jobPlacementTracked: Boolean
        get() = jobPlacementTrackedState.value
        set(value) {
            jobPlacementTrackedState.value = value
        }

    /**
     * The state holds a read-only List reference. A change is seen only when a new list is
     * assigned here, while altering a list that is already stored notifies nobody.
     */
    var zoneSettingsCatalog: List<String>
        get() = zoneSettingsCatalogState.value
        set(list) {
            zoneSettingsCatalogState.value = list
        }

    /**
     * Exposed as a val, so callers must mutate this list rather than assign a new one.
     */
    val zoneSettingsSelection: SnapshotStateList<String>
        get() = zoneSettingsSelectionField

    var zoneSettingsSaved: List<String>
        get() = zoneSettingsSavedState.value
        set(list) {
            zoneSettingsSavedState.value = list
        }

    var zoneSettingsDiff: RackviaZoneDiff?
        get() = zoneSettingsDiffState.value
        set(diff) {
            zoneSettingsDiffState.value = diff
        }

    var zoneSettingsMessage: String
        get() = zoneSettingsMessageState.value
        set(value) {
            zoneSettingsMessageState.value = value
        }

    var zoneHistoryUnsynced: Int
        get() = zoneHistoryUnsyncedState.value
        set(value) {
            zoneHistoryUnsyncedState.value = value
        }

    /**
     * Null and a non-null preview are the only two cases. Setting null drops the whole preview at
     * once.
     */
    var importZonePreview: RackviaImportPreview?
        get() = importZonePreviewState.value
        set(preview) {
            importZonePreviewState.value = preview
        }

    /**
     * Same rule as zoneSettingsSelection: one list, changed in place, separate from that one.
     */
    val importZoneSelection: SnapshotStateList<String>
        get() = importZoneSelectionField

    var importZoneConfirm: Boolean
        get() = importZoneConfirmState.value
        set(value) {
            importZoneConfirmState.value = value
        }

    var routeActiveLabel: String
        get() = routeActiveLabelState.value
        set(value) {
            routeActiveLabelState.value = value
        }

    var routeStatusText: String
        get() = routeStatusTextState.value
        set(value) {
            routeStatusTextState.value = value
        }

    var routeSyncRunning: Boolean
        get() = routeSyncRunningState.value
        set(value) {
            routeSyncRunningState.value = value
        }

    var zoneInput: String
        get() = zoneInputState.value
        set(value) {
            zoneInputState.value = value
        }

    var zoneInputError: String
        get() = zoneInputErrorState.value
        set(value) {
            zoneInputErrorState.value = value
        }

    /**
     * Stored separately from zonePendingAddOnlyCurrent. Clearing this to null leaves that flag as
     * it was, so the flag must be reset on its own before the next pending add.
     */
    var zonePendingAdd: String?
        get() = zonePendingAddState.value
        set(value) {
            zonePendingAddState.value = value
        }

    var zonePendingAddOnlyCurrent: Boolean
        get() = zonePendingAddOnlyCurrentState.value
        set(value) {
            zonePendingAddOnlyCurrentState.value = value
        }

    var zonePendingRemove: String?
        get() = zonePendingRemoveState.value
        set(value) {
            zonePendingRemoveState.value = value
        }

    var autoToggleTarget: Boolean?
        get() = autoToggleTargetState.value
        set(value) {
            autoToggleTargetState.value = value
        }

    var placementConfirm: RackviaPlacementConfirm?
        get() = placementConfirmState.value
        set(confirm) {
            placementConfirmState.value = confirm
        }

    var deleteEmployeeConfirmId: String?
        get() = deleteEmployeeConfirmIdState.value
        set(value) {
            deleteEmployeeConfirmIdState.value = value
        }

    var showCsvLocationPicker: Boolean
        get() = showCsvLocationPickerState.value
        set(value) {
            showCsvLocationPickerState.value = value
        }

    var csvLocationFilter: String
        get() = csvLocationFilterState.value
        set(value) {
            csvLocationFilterState.value = value
        }

    var csvLocationChoices: List<String>
        get() = csvLocationChoicesState.value
        set(list) {
            csvLocationChoicesState.value = list
        }

    var showLegacyZoneReviewDialog: Boolean
        get() = showLegacyZoneReviewDialogState.value
        set(value) {
            showLegacyZoneReviewDialogState.value = value
        }

    var employeeRenameInput: String
        get() = employeeRenameInputState.value
        set(value) {
            employeeRenameInputState.value = value
        }

    var employeeRenameError: String
        get() = employeeRenameErrorState.value
        set(value) {
            employeeRenameErrorState.value = value
        }

    var inventoryZone: String
        get() = inventoryZoneState.value
        set(value) {
            inventoryZoneState.value = value
        }

    var scanningInventoryZone: Boolean
        get() = scanningInventoryZoneState.value
        set(value) {
            scanningInventoryZoneState.value = value
        }

    var inventoryZoneDialog: Boolean
        get() = inventoryZoneDialogState.value
        set(value) {
            inventoryZoneDialogState.value = value
        }

    var inventoryZoneText: String
        get() = inventoryZoneTextState.value
        set(value) {
            inventoryZoneTextState.value = value
        }

    var inventoryZoneError: String
        get() = inventoryZoneErrorState.value
        set(value) {
            inventoryZoneErrorState.value = value
        }

    var inventoryWrongZoneDialog: Boolean
        get() = inventoryWrongZoneDialogState.value
        set(value) {
            inventoryWrongZoneDialogState.value = value
        }

    /**
     * An index, or null for none. This class stores it without any bounds check, so readers must
     * make sure it is still within the list they index.
     */
    var inventoryWrongZoneIndex: Int?
        get() = inventoryWrongZoneIndexState.value
        set(value) {
            inventoryWrongZoneIndexState.value = value
        }

    var checkingProductMode: Boolean
        get() = checkingProductModeState.value
        set(value) {
            checkingProductModeState.value = value
        }

    var checkProductOptionsDialog: Boolean
        get() = checkProductOptionsDialogState.value
        set(value) {
            checkProductOptionsDialogState.value = value
        }

    var checkManualSearchDialog: Boolean
        get() = checkManualSearchDialogState.value
        set(value) {
            checkManualSearchDialogState.value = value
        }

    var checkManualSearchText: String
        get() = checkManualSearchTextState.value
        set(value) {
            checkManualSearchTextState.value = value
        }

    var checkManualMatches: List<Product>
        get() = checkManualMatchesState.value
        set(list) {
            checkManualMatchesState.value = list
        }

    var checkManualResultsDialog: Boolean
        get() = checkManualResultsDialogState.value
        set(value) {
            checkManualResultsDialogState.value = value
        }

    var checkResultsFromList: Boolean
        get() = checkResultsFromListState.value
        set(value) {
            checkResultsFromListState.value = value
        }

    var checkProductInfoDialog: Boolean
        get() = checkProductInfoDialogState.value
        set(value) {
            checkProductInfoDialogState.value = value
        }

    var checkProductInfoTitle: String
        get() = checkProductInfoTitleState.value
        set(value) {
            checkProductInfoTitleState.value = value
        }

    var checkProductInfoText: String
        get() = checkProductInfoTextState.value
        set(value) {
            checkProductInfoTextState.value = value
        }

    var scannerVisible: Boolean
        get() = scannerVisibleState.value
        set(value) {
            scannerVisibleState.value = value
        }

    var scanStarted: Boolean
        get() = scanStartedState.value
        set(value) {
            scanStartedState.value = value
        }

    var hasCameraPermission: Boolean
        get() = hasCameraPermissionState.value
        set(value) {
            hasCameraPermissionState.value = value
        }

    /**
     * Null is a separate state from index 0. Check for null before using this as an index, since 0
     * is a valid position.
     */
    var qtyDialogIndex: Int?
        get() = qtyDialogIndexState.value
        set(value) {
            qtyDialogIndexState.value = value
        }

    /**
     * qtyText and qtyTextValue are two separate states with no link between them. Setting one
     * leaves the other unchanged, so code that edits the quantity must update both to keep them
     * equal.
     */
    var qtyText: String
        get() = qtyTextState.value
        set(value) {
            qtyTextState.value = value
        }

    /**
     * A TextFieldValue carries the selection and composition as well as the text. Replacing it
     * with a new value built from the text alone resets the cursor position.
     */
    var qtyTextValue: TextFieldValue
        get() = qtyTextValueState.value
        set(value) {
            qtyTextValueState.value = value
        }

    var qtyError: String
        get() = qtyErrorState.value
        set(value) {
            qtyErrorState.value = value
        }

    var putawayQtyDialogIndex: Int?
        get() = putawayQtyDialogIndexState.value
        set(value) {
            putawayQtyDialogIndexState.value = value
        }

    var putawayQtyAllowOver: Boolean
        get() = putawayQtyAllowOverState.value
        set(value) {
            putawayQtyAllowOverState.value = value
        }

    /**
     * Like qtyText and qtyTextValue, this and putawayQtyTextValue are independent and must be kept
     * in step by whoever writes them.
     */
    var putawayQtyText: String
        get() = putawayQtyTextState.value
        set(value) {
            putawayQtyTextState.value = value
        }

    var putawayQtyTextValue: TextFieldValue
        get() = putawayQtyTextValueState.value
        set(value) {
            putawayQtyTextValueState.value = value
        }

    var putawayQtyError: String
        get() = putawayQtyErrorState.value
        set(value) {
            putawayQtyErrorState.value = value
        }

    /**
     * Kept apart from putawayQtyDialogIndex. The two may hold different indexes at the same time,
     * since neither setter touches the other.
     */
    var pendingPutawayIndex: Int?
        get() = pendingPutawayIndexState.value
        set(value) {
            pendingPutawayIndexState.value = value
        }

    var allowOverPutawayLocationIndex: Int?
        get() = allowOverPutawayLocationIndexState.value
        set(value) {
            allowOverPutawayLocationIndexState.value = value
        }

    /**
     * Null is separate from 0 here as well. The stored index is not checked against any list.
     */
    var undoIndex: Int?
        get() = undoIndexState.value
        set(value) {
            undoIndexState.value = value
        }

}
