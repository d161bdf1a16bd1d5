/*
 * Holds the mutable state for one scanner screen as Compose snapshot state, so a composable that
 * reads a field is redrawn when that field changes. The fields are grouped by flow. Booleans show
 * dialogs, Strings hold input and error text, and nullable Ints hold product row indices, null
 * when unset. extraStore gets a lambda that turns sessionState and rackviaSessionId into a session
 * id or null.
 */
package com.example.barcodescanner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

// Compose-backed state for undo, extra-found items, editing, manual search,
// locations, finish and archive dialogs, history, settings, employee entry,
// duplicate barcodes and putaway mismatches.
class RackviaScreenState {
    /**
     * There are two parallel undo slots: the undo* fields and the action* fields. The action* slot
     * also carries a list index and a Long row id that starts at 0L.
     */
    var undoProduct: Product? by mutableStateOf(null)
    var undoText: String by mutableStateOf("")
    var undoNewMapBarcode: String? by mutableStateOf(null)
    var showUndoConfirmDialog: Boolean by mutableStateOf(false)
    var dbUndoAvailable: Boolean by mutableStateOf(false)
    var actionUndoIndex: Int? by mutableStateOf(null)
    var actionUndoProduct: Product? by mutableStateOf(null)
    var actionUndoText: String by mutableStateOf("")
    var actionNewMapBarcode: String? by mutableStateOf(null)
    var actionUndoRowId: Long by mutableStateOf(0L)
    /**
     * Unlike its neighbours, this is a plain property rather than mutableStateOf, so assigning it
     * does not make Compose redraw anything.
     */
    var pendingMapChange: RackviaMapChange? = null

    // Extra-found items are bound only to an active session with a non-blank id.
    val extraStore: RackviaExtraFoundStore = RackviaExtraFoundStore {
        // The check matches only the exact string "ACTIVE". An id that is blank (empty or only
        // whitespace, as isBlank sees it) also gives null. For example, state "ACTIVE" with id "
        // " returns null.
        if (sessionState == "ACTIVE") {
            val s = rackviaSessionId
            if (!s.isBlank()) {
                return@RackviaExtraFoundStore s
            }
        }
        null
    }
    /**
     * The list reference never changes, but adds and removes are tracked by Compose, so callers
     * edit it in place.
     */
    val extraFound: SnapshotStateList<DbExtraFound> = mutableStateListOf()
    var extraForm: RackviaExtraForm? by mutableStateOf(null)
    var showExtraList: Boolean by mutableStateOf(false)
    var extraDeleteConfirmId: Long? by mutableStateOf(null)
    var editProductIndex: Int? by mutableStateOf(null)
    var editCountText: String by mutableStateOf("")
    var editPutawayText: String by mutableStateOf("")
    var editLocationText: String by mutableStateOf("")
    var editError: String by mutableStateOf("")
    var showEditOverConfirmDialog: Boolean by mutableStateOf(false)
    var showEditPutawayOverConfirm: Boolean by mutableStateOf(false)
    var reachedConfirmIndex: Int? by mutableStateOf(null)
    /**
     * overConfirmQty starts at 0L and is read together with overConfirmIndex.
     */
    var overConfirmIndex: Int? by mutableStateOf(null)
    var overConfirmQty: Long by mutableStateOf(0L)
    var manualBarcode: String by mutableStateOf("")
    var manualSearchDialog: Boolean by mutableStateOf(false)
    var manualSearchText: String by mutableStateOf("")
    /**
     * This is a read-only List held in state, so Compose sees a change only when a new list is
     * assigned.
     */
    var manualMatches: List<Product> by mutableStateOf(emptyList())
    var selectProductDialog: Boolean by mutableStateOf(false)
    var confirmBarcodeMapProduct: Product? by mutableStateOf(null)
    var locationDialogIndex: Int? by mutableStateOf(null)
    var locationText: String by mutableStateOf("")
    var locationError: String by mutableStateOf("")
    var scanningLocationIndex: Int? by mutableStateOf(null)
    var wrongLocationDialogIndex: Int? by mutableStateOf(null)
    var wrongLocationScanned: String by mutableStateOf("")
    var wrongLocationText: String by mutableStateOf("")
    var wrongLocationError: String by mutableStateOf("")
    var showFinishDialog: Boolean by mutableStateOf(false)
    var showStartNewConfirmDialog: Boolean by mutableStateOf(false)
    var startNewAfterSave: Boolean by mutableStateOf(false)
    var finishExportError: String by mutableStateOf("")
    var showArchivePreview: Boolean by mutableStateOf(false)
    /**
     * Both paging counters (this one and historyPage) start at page 0.
     */
    var archivePreviewPage: Int by mutableStateOf(0)
    var archivePreviewSessionId: String by mutableStateOf("")
    var archivePreviewFromHistory: Boolean by mutableStateOf(false)
    var showHistoryDialog: Boolean by mutableStateOf(false)
    var historySearch: String by mutableStateOf("")
    var historyPage: Int by mutableStateOf(0)
    var archiveReexportInfo: String by mutableStateOf("")
    var lastExportStage: String by mutableStateOf("")
    var lastExportStageSessionId: String by mutableStateOf("")
    var showResetConfirmDialog: Boolean by mutableStateOf(false)
    var showSettingsDialog: Boolean by mutableStateOf(false)
    var settingsSection: String by mutableStateOf("")
    var showEmployeeDialog: Boolean by mutableStateOf(false)
    var employeeNameInput: String by mutableStateOf("")
    var employeeNameError: String by mutableStateOf("")
    var duplicateBarcodeDialog: Boolean by mutableStateOf(false)
    var duplicateBarcodeValue: String by mutableStateOf("")
    /**
     * These are the candidate products for the barcode held in duplicateBarcodeValue, replaced as
     * a whole list like manualMatches.
     */
    var duplicateBarcodeChoices: List<Product> by mutableStateOf(emptyList())
    /**
     * The index and the barcode form one pending correction; the barcode is an empty string while
     * no correction is set.
     */
    var pendingMapCorrectionIndex: Int? by mutableStateOf(null)
    var pendingMapCorrectionBarcode: String by mutableStateOf("")
    var putawayMismatchDialog: Boolean by mutableStateOf(false)
    /**
     * There are two row indices here, one suggested and one scanned, and either may be null.
     */
    var putawayMismatchSuggestedIndex: Int? by mutableStateOf(null)
    var putawayMismatchScannedIndex: Int? by mutableStateOf(null)
}
