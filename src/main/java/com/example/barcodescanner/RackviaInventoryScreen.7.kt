package com.example.barcodescanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.quantityModeLabel(state: RackviaInventoryUiState) { Text(if (state.quantityMode) "KIEKIS: ON" else "KIEKIS: OFF") }
    private fun updateBarcodeInput(state: RackviaInventoryUiState, it: String) { state.barcodeInput = it }
    /**
     * The keyboard action and the button click both call submitScan, so they submit the same way.
     */
    private fun KeyboardActionScope.submitScanOnKeyboardAction(state: RackviaInventoryUiState) { state.submitScan() }
    private fun submitScanOnClick(state: RackviaInventoryUiState) { state.submitScan() }
    @Composable
private fun RowScope.countButtonLabel(state: RackviaInventoryUiState) { Text(if (state.quantityMode) "PRIDĖTI KIEKĮ" else "PRIDĖTI +1") }
    private fun openItemCamera(actions: InvScreenActions) { actions.onCamera(InvCameraTarget.ITEM) }
    private fun undoLastScan(state: RackviaInventoryUiState) { state.undo() }
    private fun openExtraToolClick(state: RackviaInventoryUiState) { state.openExtraTool() }
    private fun openBarcodeToolClick(state: RackviaInventoryUiState) { state.openBarcodeTool() }
    private fun openCorrectionListClick(state: RackviaInventoryUiState) { state.openCorrectionList() }
    @Composable
private fun RowScope.correctionsLabel(state: RackviaInventoryUiState) { Text("REIKIA KOREKCIJOS: ${state.openCorrections}") }
    // Progreso sekcija: pozicijos, vietos ir prekės be CSV vietos
@Composable
private fun LazyItemScope.countingItemsProgress(view: InvCountingView, state: RackviaInventoryUiState) {
InvSection {
            Text("Progresas", fontWeight = FontWeight.Bold)
            Text("Suskaičiuota pozicijų: ${view.progress.countedPositions} / ${view.progress.positions}")
            // Hidden when the CSV has no locations, so no "0 / 0" line is shown.
            if (view.progress.csvLocations > 0) {
                Text("Užbaigta vietų: ${view.progress.completedLocations} / ${view.progress.csvLocations}")
            }
            // The no-location finish button appears only when some positions lack a CSV location,
            // and is disabled once the general count is finished or canContinue is false.
            if (view.progress.noLocationPositions > 0) {
                Text("Prekių be CSV vietos nenuskenuota: ${view.progress.noLocationUnscanned}")
                OutlinedButton(
                    onClick = { state.requestGeneralFinish() },
                    enabled = state.canContinue && !view.job.generalCountFinished
                ) { Text("BAIGTI BE VIETOS") }
            }
        }
}

/**
 * The key joins positionId with the three flags and itemNo, so rows sharing a position but
 * differing in flag or item still get distinct keys, e.g. "12-false-true-false-A1".
 */
private fun locationRowKey(it: RackviaInventoryStore.LocationRow): Any = "${it.positionId}-${it.noCsvLocation}-${it.foundElsewhere}-${it.extra}-${it.itemNo}"
