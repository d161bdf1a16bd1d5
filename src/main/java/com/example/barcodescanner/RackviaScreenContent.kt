package com.example.barcodescanner

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun RackviaScreenState.RackviaScreenContent() {
    val state = this
    // Runs once when this content enters composition; the stored work mode is rewritten only when
    // normalizing changes it, so an already valid value causes no write.
    LaunchedEffect(Unit) {
        val savedMode = state.prefs.getString("workMode", "SUTIKRINIMAS")
        val normalizedMode = commercialActiveWorkMode(savedMode)
        if (savedMode != normalizedMode) {
            state.prefs.edit().putString("workMode", normalizedMode).apply()
        }
    }
    // Re-runs whenever the folder, session state or import-screen flag changes; the file list
    // refreshes only when new work can be imported, the screen is open and a folder is set.
    LaunchedEffect(state.selectedFolderUri, state.sessionState, state.importScreenOpened) {
        if (canImportNewWork(state.sessionState) && state.importScreenOpened && !state.selectedFolderUri.isNullOrBlank()) {
            refreshImportFileList(state)
        }
    }
    // The general handler below is disabled while the scanner is visible, so this one alone closes
    // it.
    BackHandler(enabled = state.scannerVisible) { closeScanner(state) }
    // Enabled only when nothing is busy or open as a dialog and one of the branches below applies;
    // otherwise back goes to the system.
    BackHandler(enabled = !state.isBusy && !state.scannerVisible && !state.showFinishDialog && !state.showSettingsDialog && !state.showArchivePreview && !state.showHistoryDialog && !state.showStartNewConfirmDialog && !state.showEmployeeDialog && !state.showResetConfirmDialog && state.pendingMapCorrectionIndex == null && !state.duplicateBarcodeDialog && !state.importConfirmRepeated && (state.importPreview != null || (state.sessionState == "COMPLETED" && !state.completedScreenAcknowledged) || (canImportNewWork(state.sessionState) && state.importScreenOpened) || (state.sessionState == "ACTIVE" && !state.restoredSessionChoicePending))) {
        // Branches are in priority order: an import preview closes first, then the completed
        // screen, then the import screen, then the active-session steps.
        if (state.importPreview != null) {
            state.importPreview = null
            state.importPreviewError = ""
        } else if (state.sessionState == "COMPLETED" && !state.completedScreenAcknowledged) {
            state.completedScreenAcknowledged = true
            state.importScreenOpened = false
        } else if (canImportNewWork(state.sessionState) && state.importScreenOpened) {
            state.importScreenOpened = false
            state.importPreviewError = ""
        } else if (state.sessionState == "ACTIVE" && state.workScreenOpened) {
            state.scannerVisible = false
            state.scanStarted = false
            state.workScreenOpened = false
        } else if (state.sessionState == "ACTIVE" && state.showEmployeeSelectionAgain) {
            state.showEmployeeSelectionAgain = false
            state.restoredSessionChoicePending = true
        } else if (state.sessionState == "ACTIVE" && state.employeeName.isBlank()) {
            state.restoredSessionChoicePending = true
        } else if (state.sessionState == "ACTIVE" && !state.workScreenOpened) {
            if (state.employeeLocked()) {
                state.restoredSessionChoicePending = true
            } else {
                state.showEmployeeSelectionAgain = true
            }
        }
    }
    ScannerScreen(state)
    PutawayMismatchDialog(state)
    PutawayOverConfirmDialog(state)
    state.MapCorrectionDialog()
    state.DuplicateBarcodeDialog()
    state.CheckProductOptionsDialog()
    CheckManualSearchDialog(state)
    state.CheckManualResultsDialog()
    state.CheckProductInfoDialog()
    state.InventoryZoneDialog()
    state.InventoryWrongZoneDialog()
    state.ManualSearchDialog()
    state.SelectProductDialog()
    WrongLocationDialog(state)
    LocationDialog(state)
    ConfirmBarcodeMapDialog(state)
    state.ExtraFoundListDialog()
    state.ExtraFoundFormDialog()
    state.ExtraDeleteConfirmDialog()
    state.CameraPermissionBlockedDialog()
    state.QuantityDialog()
    PutawayQuantityDialog(state)
    state.ReachedConfirmDialog()
    state.OverConfirmDialog()
    state.ColumnMapDialog()
    OtherLocationConfirmDialog(state)
    ModeSwitchWarningDialog(state)
    state.ScanConfirmDialog()
    state.UndoConfirmDialog()
    state.EditOverConfirmDialog()
    state.EditProductDialog()
    state.EditPutawayOverConfirmDialog()
    FinishDialog(state)
    ArchivePreviewDialog(state)
    HistoryDialog(state)
    LicenseDialog(state)
    LicenseReminderDialog(state)
    UpdateDialog(state)
    StartNewConfirmDialog(state)
    ImportRepeatedDialog(state)
    EmployeeDialog(state)
    AutoPutawayToggleDialog(state)
    ZoneSettingsConfirmDialog(state)
    ImportZoneSelectionDialog(state)
    PlacementConfirmDialog(state)
    DeleteEmployeeDialog(state)
    ZoneAddDialog(state)
    ZoneRemoveDialog(state)
    CsvLocationPickerDialog(state)
    LegacyZoneReviewDialog(state)
    BusyDialog(state)
    SettingsDialog(state)
    ResetConfirmDialog(state)
    // An inventory host screen, when set, replaces the main screen.
    val activeInventory = state.inventoryHost.screen
    if (activeInventory != null) {
        InventoryHost(state)
    } else {
        MainScreen(state)
    }
}
