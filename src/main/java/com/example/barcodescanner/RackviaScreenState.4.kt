/*
 * Holds the UI state for the barcode scanner's job, zone, route, inventory, product-check,
 * scanner, quantity and putaway screens as Compose snapshot state. Each private field is a
 * MutableState or SnapshotStateList, and the public property in front of it only reads or writes
 * its value, so a composable that reads a property recomposes when another caller writes it. Two
 * selection lists are exposed directly so callers can change them element by element. The two
 * stores are lateinit and must be assigned before their getters are read. The inventory host is
 * built lazily around this same instance, and the camera request is a plain field that Compose
 * does not observe.
 */
package com.example.barcodescanner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

// State-backed properties for the job, zone settings, zone import, route,
// zone input, inventory, check-product, scanner, quantity and putaway screens.
class RackviaScreenState {

    /**
     * Every state backing field below starts at the class's empty value. Only the two store fields
     * are lateinit and must be assigned before their property is first read, or Kotlin throws
     * UninitializedPropertyAccessException at that access.
     */
    private val jobZoneConfigState: MutableState<String> = mutableStateOf("")
    private val jobEmployeeIdState: MutableState<String> = mutableStateOf("")
    private lateinit var autoZoneStoreField: RackviaAutoZoneStore
    private lateinit var routeStoreField: RackviaRouteStore
    /**
     * Null is the starting value and stands for no route model yet, so readers of jobRouteModel
     * must handle null.
     */
    private val jobRouteModelState: MutableState<WvRouteModel?> = mutableStateOf(null)
    private val jobRouteLabelState: MutableState<String> = mutableStateOf("")
    private val jobPlacementTrackedState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * This list can only change by assigning a whole new list, because List is read-only. The
     * default structural-equality policy of mutableStateOf skips notification when the new list
     * equals the old one, so assigning the same elements again does not recompose.
     */
    private val zoneSettingsCatalogState: MutableState<List<String>> = mutableStateOf(emptyList())
    /**
     * Unlike the list fields, a SnapshotStateList is observed element by element, so add, remove
     * and clear on it notify readers without the field ever being reassigned.
     */
    private val zoneSettingsSelectionField: SnapshotStateList<String> = mutableStateListOf()
    private val zoneSettingsSavedState: MutableState<List<String>> = mutableStateOf(emptyList())
    /**
     * Null means no diff is held, and it is also the only starting value of this nullable state.
     */
    private val zoneSettingsDiffState: MutableState<RackviaZoneDiff?> = mutableStateOf(null)
    private val zoneSettingsMessageState: MutableState<String> = mutableStateOf("")
    /**
     * This counter starts at zero, and the class sets no bounds on it, so any range or
     * non-negative rule is kept by whoever writes it.
     */
    private val zoneHistoryUnsyncedState: MutableState<Int> = mutableStateOf(0)
    private val importZonePreviewState: MutableState<RackviaImportPreview?> = mutableStateOf(null)
    private val importZoneSelectionField: SnapshotStateList<String> = mutableStateListOf()
    private val importZoneConfirmState: MutableState<Boolean> = mutableStateOf(false)
    private val routeActiveLabelState: MutableState<String> = mutableStateOf("")
    private val routeStatusTextState: MutableState<String> = mutableStateOf("")
    private val routeSyncRunningState: MutableState<Boolean> = mutableStateOf(false)
    private val zoneInputState: MutableState<String> = mutableStateOf("")
    private val zoneInputErrorState: MutableState<String> = mutableStateOf("")
    /**
     * Null here is the starting value and the only way to tell that no zone is pending. An empty
     * string is a real String value and is not treated the same as null.
     */
    private val zonePendingAddState: MutableState<String?> = mutableStateOf(null)
    private val zonePendingAddOnlyCurrentState: MutableState<Boolean> = mutableStateOf(false)
    private val zonePendingRemoveState: MutableState<String?> = mutableStateOf(null)
    /**
     * This Boolean? has three states: null (the starting value), true and false. A plain null
     * check is needed to tell whether a target is set at all before reading true or false.
     */
    private val autoToggleTargetState: MutableState<Boolean?> = mutableStateOf(null)
    private val placementConfirmState: MutableState<RackviaPlacementConfirm?> = mutableStateOf(null)
    private val deleteEmployeeConfirmIdState: MutableState<String?> = mutableStateOf(null)
    private val showCsvLocationPickerState: MutableState<Boolean> = mutableStateOf(false)
    private val csvLocationFilterState: MutableState<String> = mutableStateOf("")
    private val csvLocationChoicesState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val showLegacyZoneReviewDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val employeeRenameInputState: MutableState<String> = mutableStateOf("")
    private val employeeRenameErrorState: MutableState<String> = mutableStateOf("")
    private val inventoryZoneState: MutableState<String> = mutableStateOf("")
    private val scanningInventoryZoneState: MutableState<Boolean> = mutableStateOf(false)
    private val inventoryZoneDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val inventoryZoneTextState: MutableState<String> = mutableStateOf("")
    private val inventoryZoneErrorState: MutableState<String> = mutableStateOf("")
    private val inventoryWrongZoneDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val inventoryWrongZoneIndexState: MutableState<Int?> = mutableStateOf(null)
    private val checkingProductModeState: MutableState<Boolean> = mutableStateOf(false)
    private val checkProductOptionsDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val checkManualSearchDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val checkManualSearchTextState: MutableState<String> = mutableStateOf("")
    private val checkManualMatchesState: MutableState<List<Product>> = mutableStateOf(emptyList())
    private val checkManualResultsDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val checkResultsFromListState: MutableState<Boolean> = mutableStateOf(false)
    private val checkProductInfoDialogState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Unlike the other String fields, this title starts with a fixed non-empty text, so resetting
     * it to an empty string does not bring back its starting value.
     */
    private val checkProductInfoTitleState: MutableState<String> = mutableStateOf("TIKRINTI PREKĘ")
    private val checkProductInfoTextState: MutableState<String> = mutableStateOf("")
    private val scannerVisibleState: MutableState<Boolean> = mutableStateOf(false)
    private val scanStartedState: MutableState<Boolean> = mutableStateOf(false)
    private val hasCameraPermissionState: MutableState<Boolean> = mutableStateOf(false)
    private val qtyDialogIndexState: MutableState<Int?> = mutableStateOf(null)
    private val qtyTextState: MutableState<String> = mutableStateOf("")
    /**
     * TextFieldValue("") holds empty text with the cursor at position zero. This field and
     * qtyTextState are separate states, and writing one never updates the other.
     */
    private val qtyTextValueState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))
    private val qtyErrorState: MutableState<String> = mutableStateOf("")
    private val putawayQtyDialogIndexState: MutableState<Int?> = mutableStateOf(null)
    private val putawayQtyAllowOverState: MutableState<Boolean> = mutableStateOf(false)
    private val putawayQtyTextState: MutableState<String> = mutableStateOf("")
    /**
     * Like the quantity pair above, this TextFieldValue is kept apart from putawayQtyTextState,
     * and the class does not keep the two in step.
     */
    private val putawayQtyTextValueState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))
    private val putawayQtyErrorState: MutableState<String> = mutableStateOf("")
    /**
     * The nullable index fields from here to the end all start at null, which is the only value
     * that names no index. The class does not check any index against a list size.
     */
    private val pendingPutawayIndexState: MutableState<Int?> = mutableStateOf(null)
    private val allowOverPutawayLocationIndexState: MutableState<Int?> = mutableStateOf(null)
    private val undoIndexState: MutableState<Int?> = mutableStateOf(null)

    /**
     * Every var below follows the same pattern. The getter reads the backing state's value, which
     * registers a read in the current snapshot, and the setter writes it, which schedules
     * recomposition for readers unless the new value is equal to the old one.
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
     * This is a read-only view of the lateinit field. Reading it before the field is assigned
     * throws UninitializedPropertyAccessException at this getter, and callers cannot replace the
     * store through it.
     */
    val autoZoneStore: RackviaAutoZoneStore
        get() = autoZoneStoreField

    val routeStore: RackviaRouteStore
        get() = routeStoreField

    /**
     * This wraps the RackviaInventoryHost constructor, so only this method sees how the host is
     * built from a screen state.
     */
    private fun createInventoryHost(state: RackviaScreenState): RackviaInventoryHost =
        RackviaInventoryHost(state)

    /**
     * The host is created on the first read, with this instance passed in, and the same host is
     * returned on every later read. By default, Kotlin's lazy synchronizes that first creation, so
     * two threads reading it at once still get one host.
     */
    val inventoryHost: RackviaInventoryHost by lazy { createInventoryHost(this) }

    /**
     * This property has no MutableState behind it, so writing it does not trigger recomposition.
     * Code that needs to react to a change must read it at a time when it already runs.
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
     * Assign a new list to change the catalog. Editing a list that was cast to a mutable type
     * would not notify readers, because the state only sees a new value.
     */
    var zoneSettingsCatalog: List<String>
        get() = zoneSettingsCatalogState.value
        set(list) {
            zoneSettingsCatalogState.value = list
        }

    /**
     * The getter always returns the same SnapshotStateList object, so the selection is changed in
     * place. A caller holding this reference sees every later change.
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

    /**
     * This setter writes whatever Int it is given, including negative values, with no clamping.
     */
    var zoneHistoryUnsynced: Int
        get() = zoneHistoryUnsyncedState.value
        set(value) {
            zoneHistoryUnsyncedState.value = value
        }

    var importZonePreview: RackviaImportPreview?
        get() = importZonePreviewState.value
        set(preview) {
            importZonePreviewState.value = preview
        }

    /**
     * Like zoneSettingsSelection, this is one fixed list changed in place. It is a separate object
     * from that list, so selections in the two screens never share elements.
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
     * A non-null value marks a zone waiting to be added, and setting it back to null clears it.
     * The flag zonePendingAddOnlyCurrent is a separate state and is not reset when this one is
     * cleared.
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

    /**
     * Readers get null, true or false. With when (autoToggleTarget) { null -> ...; true -> ...;
     * false -> ... } all three cases are covered.
     */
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
     * Null is the starting value. Any Int written here, including a negative one, is stored as
     * given.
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

    /**
     * The setter takes any string. The fixed starting title comes back only if a caller writes
     * that same text again.
     */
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
     * Null means no quantity index is set. Writing an index does not clear qtyText, qtyTextValue
     * or qtyError, so any reset of those has to be done by the caller.
     */
    var qtyDialogIndex: Int?
        get() = qtyDialogIndexState.value
        set(value) {
            qtyDialogIndexState.value = value
        }

    /**
     * This holds the quantity as a plain string. It is separate from qtyTextValue, which also
     * holds the selection. For example, setting qtyText to "5" leaves qtyTextValue.text at its old
     * value.
     */
    var qtyText: String
        get() = qtyTextState.value
        set(value) {
            qtyTextState.value = value
        }

    /**
     * The whole TextFieldValue is stored, so a change that only moves the cursor is still a new
     * value and notifies readers.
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

    /**
     * This flag is a separate state from putawayQtyDialogIndex and keeps its value when that index
     * is set to null.
     */
    var putawayQtyAllowOver: Boolean
        get() = putawayQtyAllowOverState.value
        set(value) {
            putawayQtyAllowOverState.value = value
        }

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

    /**
     * This starts as an empty string, and each error field in the class follows the same rule, so
     * a reader that checks isEmpty() sees no error until one is written.
     */
    var putawayQtyError: String
        get() = putawayQtyErrorState.value
        set(value) {
            putawayQtyErrorState.value = value
        }

    /**
     * Null is the starting value and means no putaway index is pending. The class does not link
     * this field to putawayQtyDialogIndex or allowOverPutawayLocationIndex, so each one is set and
     * cleared on its own.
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
     * Like the other index fields, this stores any Int or null exactly as written. Setting it to
     * null is the only way to return it to its starting value.
     */
    var undoIndex: Int?
        get() = undoIndexState.value
        set(value) {
            undoIndexState.value = value
        }

}
