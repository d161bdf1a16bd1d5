/*
 * Holds the Compose-observable state of an inventory counting card and turns each user action into
 * calls on the counter, mapping every returned outcome to dialog fields, input resets and one
 * status message. Most actions run inside guarded, which refuses work when canContinue is false,
 * turns a thrown exception into an error message and then calls refresh to re-read the view, mode,
 * transfers, open correction count, employee and quantity setting. A scan enters through
 * submitScan or cameraCode and goes to counter.scan, and handleScan opens the next dialog, whose
 * submit method calls scan again with the extra choice. Reconciliation is a step machine from
 * CHOOSE through PHYSICAL, SCAN and TOTAL to SUMMARY, and a barcode mapping can resume an
 * interrupted scan through scanOrigin and pendingContinue. Whenever a flow ends, scanReady clears
 * the scan field and bumps scanReadyTick.
 */
package com.example.barcodescanner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Inventorizacijos kortelės būsenos valdiklis.
 *
 * Visi veiksmai kreipiasi į [RackviaInventoryCounter]; čia tik saugoma UI būsena (dialogų
 * rodymo žymės ir įvesčių laukai) ir rezultatai išverčiami į žinutes.
 */
class RackviaInventoryUiState(
    private val counter: RackviaInventoryCounter,
    private val quantitySetting: InvQuantitySetting,
    val canContinue: Boolean,
    val blockedText: String = "",
    private val employees: InvEmployeeAccess? = null,
    private val feedback: InvFeedback = InvFeedback.NONE,
) {

    /**
     * The counter's current view; refresh sets it, and it becomes null when counter.view() throws.
     */
    var view by mutableStateOf<InvCountingView?>(null)

    /**
     * The single status line; info, warn and error each set it together with both flags, so the
     * text and its severity never disagree.
     */
    var message by mutableStateOf("")

    /**
     * Never true at the same time as messageIsWarning, because each of info, warn and error sets
     * both flags.
     */
    var messageIsError by mutableStateOf(false)

    var messageIsWarning by mutableStateOf(false)

    /**
     * Plain message with no feedback signal; a success signal comes only from a separate ok()
     * call.
     */
    private fun info(text: String) {
        message = text
        messageIsError = false
        messageIsWarning = false
    }

    /**
     * A warning still fires feedback.error(); runCatching keeps a failing feedback call from
     * interrupting the action that reported it.
     */
    private fun warn(text: String) {
        message = text
        messageIsError = false
        messageIsWarning = true
        runCatching { feedback.error() }
    }

    /**
     * Used both for outcome errors and for exceptions caught in guarded and refresh.
     */
    private fun error(text: String) {
        message = text
        messageIsError = true
        messageIsWarning = false
        runCatching { feedback.error() }
    }

    /**
     * Only signals success; it leaves the message untouched, so callers pair it with info.
     */
    private fun ok() {
        runCatching { feedback.ok() }
    }

    /** Vykdo veiksmą tik kai darbą tęsti leidžiama; klaidą rodo žinute ir po to atnaujina būseną. */
    private inline fun guarded(block: () -> Unit) {
        // When work is blocked, a blank blockedText falls back to the built-in text, and refresh
        // is not called on this path.
        if (!canContinue) {
            error(blockedText.ifBlank { "Darbo tęsti negalima" })
            return
        }
        // If block throws partway, the state it changed before the throw stays as it is; only the
        // message reports the failure.
        try {
            block()
        } catch (e: Exception) {
            error(e.message ?: "Klaida")
        }
        // Runs after success, after a caught exception and after every return@guarded, because
        // those labelled returns only leave the inlined lambda and not guarded itself.
        refresh()
    }

    /**
     * The first read falls back to true if the setting cannot be read; afterwards only
     * toggleQuantityMode and refresh change it.
     */
    var quantityMode by mutableStateOf(runCatching { quantitySetting.read() }.getOrDefault(true))
        private set

    /**
     * Raw text fields bound to the UI; each submit method parses or trims them itself.
     */
    var locationInput by mutableStateOf("")
    var barcodeInput by mutableStateOf("")
    var quantityInput by mutableStateOf("")

    /**
     * The pending ConfirmLeave outcome; its target is resubmitted by the next submitLocation call.
     */
    var confirmLeave by mutableStateOf<InvLocationOutcome.ConfirmLeave?>(null)
    /**
     * Location waiting for reopen confirmation; submitLocation uses it when no leave confirmation
     * is pending.
     */
    var confirmReopen by mutableStateOf<String?>(null)
    var chooseItem by mutableStateOf<InvScanOutcome.ChooseItem?>(null)
    var choosePosition by mutableStateOf<InvScanOutcome.ChoosePosition?>(null)
    var mapConflict by mutableStateOf<InvScanOutcome.MapConflict?>(null)
    /**
     * Non-null opens the quantity dialog; the stored target carries the barcode, item and position
     * needed to repeat the scan.
     */
    var quantityTarget by mutableStateOf<InvCountTarget?>(null)
    /**
     * Count returned by NeedsConfirm from completeActiveLocation; non-null means the confirmation
     * is showing.
     */
    var confirmComplete by mutableStateOf<Int?>(null)
    var confirmGeneral by mutableStateOf<Int?>(null)
    /**
     * Row being corrected by hand; startCorrection prefills correctionInput from the row's counted
     * value.
     */
    var correcting by mutableStateOf<RackviaInventoryStore.LocationRow?>(null)
    var correctionInput by mutableStateOf("")

    /** Didinamas kaskart, kai skenavimo laukas vėl paruoštas naujam nuskaitymui. */
    var scanReadyTick by mutableStateOf(0)
        /**
         * Only scanReady changes it, so each increment marks one return of the scan field to an
         * empty state.
         */
        private set

    /** Išvalo skenavimo lauką ir padidina [scanReadyTick]. */
    private fun scanReady() {
        // Clearing the field before the tick changes means observers of the tick see an empty
        // field.
        barcodeInput = ""
        scanReadyTick++
    }

    /** Skenavimas, tęsiamas uždarius paveiktų korekcijų sąrašą (barkodas → prekės Nr.). */
    private var pendingContinue: Pair<String, String>? = null

    /** Nuskaitytas kodas, iš kurio atidarytas konflikto ar neatpažinto kodo dialogas. */
    private var scanOrigin: String? = null

    /**
     * Taken from the view on each refresh and kept when the view is null, so a failed read does
     * not reset the mode.
     */
    var mode by mutableStateOf("SKAICIAVIMAS")
        private set

    /**
     * Loaded only while mode is PERKELIMAS; in any other mode refresh empties it.
     */
    var transfers by mutableStateOf(emptyList<InvTransferTask>())
        private set

    /** Pasirinkto darbuotojo vardas; NULL – nepasirinktas. Atnaujinamas [refresh] metu. */
    var employeeName by mutableStateOf<String?>(null)
        private set

    /**
     * Filled when the employee dialog opens; empty when there is no employee access or the list
     * cannot be read.
     */
    var employeeNames by mutableStateOf<List<String>>(emptyList())
        private set

    var employeeDialog by mutableStateOf(false)

    var employeeNameInput by mutableStateOf("")

    /**
     * Scan target waiting for the operator to confirm that the item was found at another location.
     */
    var confirmFound by mutableStateOf<InvCountTarget?>(null)
    var assignPrompt by mutableStateOf<InvAssignPrompt?>(null)
    var allocation by mutableStateOf<InvAllocationView?>(null)
    /**
     * Raw quantity text keyed by destination position id; submitAllocation reads only the ids
     * listed in the allocation view.
     */
    val allocationInputs = mutableStateMapOf<Long, String>()
    /**
     * Non-null means the counter asked to confirm an excess; submitAllocation(true) sends the same
     * inputs again with the excess confirmed.
     */
    var allocationExcess by mutableStateOf<List<InvExcess>?>(null)
    var moveConfirm by mutableStateOf<InvTransferTask?>(null)
    var moveScanInput by mutableStateOf("")
    var unassignConfirm by mutableStateOf<InvTransferTask?>(null)
    var recount by mutableStateOf<RackviaInventoryStore.RecountState?>(null)
    var recountInput by mutableStateOf("")
    var moveBlocked by mutableStateOf<RackviaInventoryStore.MoveBlock?>(null)
    /**
     * Pending ambiguous move; moveId is null when it comes from an allocation and set when it
     * comes from a transfer task.
     */
    var ambiguity by mutableStateOf<InvAmbiguity?>(null)

    /** Suderinimo plano būsena; NULL – suderinimas neatidarytas. */
    var reconcilePlan by mutableStateOf<InvReconcilePlan?>(null)

    /** Suderinimo operatoriaus žingsnis. */
    var reconcileStep by mutableStateOf(InvReconcileStep.CHOOSE)
        /**
         * Changed only by the reconcile methods; each step method checks the current step before
         * it acts.
         */
        private set

    /** Žymėjimo žemėlapis CHOOSE žingsniui: moveId → pažymėtas. */
    val reconcileSelected = mutableStateMapOf<Long, Boolean>()

    /**
     * Scan field of the SCAN step; reconcileSubmitScan clears it before validating.
     */
    var reconcileScanInput by mutableStateOf("")

    /** SCAN žingsnyje priimtas kodas. */
    var reconcileScanned by mutableStateOf<String?>(null)
        private set

    var reconcileTotalInput by mutableStateOf("")

    /** TOTAL žingsnyje priimtas bendras kiekis. */
    var reconcileTotal by mutableStateOf<Long?>(null)
        private set

    /** Paskutinė suderinimo tikrinimo klaida. */
    var reconcileError by mutableStateOf("")
        private set

    /**
     * Candidate being recounted inside the correction dialog; startRecountCorrection sets it only
     * while correctionTarget is open.
     */
    var recountFor by mutableStateOf<InvCorrectionTarget?>(null)
        private set

    var recountFromInput by mutableStateOf("")
    var recountToInput by mutableStateOf("")

    /** Neatpažinto kodo informacija; NULL – dialogas nerodomas. */
    var unknownBarcode by mutableStateOf<InvBarcodeInfo?>(null)
        private set

    /** Kodas, kuriam ieškoma CSV prekės; NULL – pririšimo dialogas uždarytas. */
    var linkFor by mutableStateOf<InvBarcodeInfo?>(null)
        private set

    var linkQuery by mutableStateOf("")

    var linkResults by mutableStateOf<List<InvCsvItemOption>>(emptyList())
        private set

    /** Patvirtinti laukiantis BarcodeMap pakeitimo planas; NULL – dialogas nerodomas. */
    var mappingPlan by mutableStateOf<InvMappingPlan?>(null)
        private set

    /** Po BarcodeMap pakeitimo paveiktos korekcijos; NULL – sąrašo nėra. */
    var affected by mutableStateOf<List<RackviaInventoryStore.CorrectionRow>?>(null)
        private set

    /** `REIKIA KOREKCIJOS` sąrašas; NULL – neatidarytas. */
    var correctionList by mutableStateOf<List<RackviaInventoryStore.CorrectionRow>?>(null)
        private set

    /** Sprendžiama korekcija; NULL – dialogas uždarytas. */
    var correctionTarget by mutableStateOf<InvCorrectionView?>(null)
        private set

    /** Atvirų korekcijų skaičius – perskaičiuojamas [refresh] metu. */
    var openCorrections by mutableStateOf(0)
        private set

    /** Barkodų įrankio dialogo žymė: nuskaitytas kodas siunčiamas į pririšimo dialogą. */
    var barcodeTool by mutableStateOf(false)
        private set

    var barcodeToolInput by mutableStateOf("")

    /** Perteklinio įrašymo formos žymė. */
    var extraForm by mutableStateOf(false)
        private set

    var extraItemInput by mutableStateOf("")
    var extraBarcodeInput by mutableStateOf("")
    var extraQtyInput by mutableStateOf("")

    /** Konflikto žinutė, kai kodas jau priklauso kitai prekei; NULL – konflikto nėra. */
    var extraConflict by mutableStateOf<String?>(null)
        private set

    /** Prekės numeris, rastas CSV sąraše; NULL – nėra. */
    var extraInCsv by mutableStateOf<String?>(null)
        private set

    /** Neblokuojanti žinutė formos dialoguose (netinkamas kiekis, kodas be prekės ir pan.). */
    var dialogError by mutableStateOf("")
        private set

    var onCameraRequest: ((InvCameraTarget) -> Unit)? = null

    /**
     * Each read is isolated, so one failure does not stop the others: quantityMode and
     * openCorrections keep their previous values, employeeName becomes null, and a failed view
     * read sets view to null and shows an error.
     */
    fun refresh() {
        quantityMode = runCatching { quantitySetting.read() }.getOrDefault(quantityMode)
        // Stays null when there is no employee access or the current name cannot be read.
        employeeName = employees?.let { runCatching { it.currentName() }.getOrNull() }
        view = try {
            counter.view()
        } catch (e: Exception) {
            error(e.message ?: "Klaida")
            null
        }
        // Mode follows the fresh view; with a null view the previous mode is kept.
        val current = view
        mode = current?.mode ?: mode
        // Transfers are read only in PERKELIMAS mode, so a mode switch through switchMode empties
        // or fills the list in the refresh that guarded runs afterwards.
        transfers = if (mode == "PERKELIMAS") {
            runCatching { counter.transferTasks() }.getOrDefault(emptyList())
        } else emptyList()
        // Only the size is kept here; the full list is loaded by openCorrectionList or
        // reloadCorrections.
        openCorrections = runCatching { counter.openCorrections().size }.getOrDefault(openCorrections)
    }

    /** Perjungia kiekio įrašymo režimą – tik pasirinkus darbuotoją (nustatymai saugomi darbuotojui). */
    fun toggleQuantityMode() {
        // Checked only when an employee access exists; a null name or a failed read blocks the
        // toggle because the setting is stored per employee.
        if (employees != null && runCatching { employees?.currentName() }.getOrNull() == null) {
            error("Pirmiausia pasirinkite darbuotoją – nustatymai saugomi darbuotojui")
            return
        }
        // The value returned by write, or the exception message, becomes the failure text; a null
        // result means the write succeeded.
        val failure = try {
            quantitySetting.write(!quantityMode)
        } catch (e: Exception) {
            e.message ?: "Klaida"
        }
        // Re-read after writing so the shown mode follows what is stored even when the write
        // failed.
        quantityMode = runCatching { quantitySetting.read() }.getOrDefault(quantityMode)
        failure?.let { error(it) }
    }

    fun openEmployeeDialog() {
        // Reloaded on every open, so names added since the last open appear; any failure gives an
        // empty list.
        employeeNames = employees?.let { runCatching { it.names() }.getOrDefault(emptyList()) } ?: emptyList()
        employeeNameInput = ""
        employeeDialog = true
    }

    fun selectEmployee(name: String) {
        // Without employee access there is nothing to select, so the call does nothing.
        val access = employees ?: return
        val failure = try {
            // As in toggleQuantityMode, the value returned by select or the exception message is
            // treated as the failure text.
            access.select(name)
        } catch (e: Exception) {
            e.message ?: "Klaida"
        }
        if (failure != null) {
            error(failure)
            return
        }
        employeeDialog = false
        // refresh runs before info so the message can show the name as stored, falling back to the
        // trimmed input.
        refresh()
        info("Darbuotojas: ${employeeName ?: name.trim()}")
    }

    /**
     * After setMode, guarded's refresh reloads the mode and the transfer list from the counter.
     */
    fun switchMode(newMode: String) {
        guarded {
            counter.setMode(newMode)
            info(
                if (newMode == "PERKELIMAS") "Režimas: PERKĖLIMAS Į VIETAS" else "Režimas: SKAIČIAVIMAS",
            )
        }
    }

    fun submitLocation(leaveConfirmed: Boolean = false, reopenConfirmed: Boolean = false) {
        guarded {
            // Priority is the pending leave target, then the reopen location, then the typed
            // input. Example: after ConfirmLeave for A1, submitLocation(leaveConfirmed = true)
            // resubmits A1 even if locationInput now holds something else.
            val target = confirmLeave?.target ?: confirmReopen ?: locationInput
            // Both confirmations are cleared before calling the counter, so a new ConfirmLeave or
            // ConfirmReopen outcome replaces the old one and any other outcome closes the dialog.
            confirmLeave = null
            confirmReopen = null
            when (val outcome = counter.selectLocation(target, leaveConfirmed, reopenConfirmed)) {
                is InvLocationOutcome.Active -> {
                    ok()
                    // The typed location is cleared only when a location became active; other
                    // outcomes keep it for editing.
                    locationInput = ""
                    if (outcome.reopened) {
                        info("Vieta ${outcome.location} atidaryta koregavimui")
                    } else {
                        info("Aktyvi vieta: ${outcome.location}")
                    }
                }
                is InvLocationOutcome.ConfirmLeave -> confirmLeave = outcome
                is InvLocationOutcome.ConfirmReopen -> confirmReopen = outcome.location
                is InvLocationOutcome.Unchanged -> info("Aktyvi vieta: ${outcome.location}")
                is InvLocationOutcome.Invalid -> error(outcome.message)
            }
        }
    }

    /**
     * Drops the pending leave confirmation without calling the counter, so the active location
     * stays as it was.
     */
    fun stayAtLocation() {
        confirmLeave = null
        info("Liekama vietoje")
    }

    fun cancelReopen() {
        confirmReopen = null
    }

    /** Ar atidarytas bet kuris dialogas, kurio metu skenavimas ignoruojamas. */
    private fun dialogOpen(): Boolean = chooseItem != null ||
        choosePosition != null || quantityTarget != null || mapConflict != null ||
        confirmFound != null || assignPrompt != null || allocation != null ||
        moveConfirm != null || unassignConfirm != null || recount != null ||
        moveBlocked != null || ambiguity != null || reconcilePlan != null ||
        unknownBarcode != null || linkFor != null || mappingPlan != null ||
        affected != null || correctionList != null || correctionTarget != null ||
        barcodeTool || extraForm

    /**
     * A scan typed while a dialog is open is kept in barcodeInput rather than cleared, because the
     * input is read only when no dialog is open.
     */
    fun submitScan() {
        guarded {
            // Kol atidarytas dialogas, skenavimas ignoruojamas.
            if (!dialogOpen()) {
                // The field is cleared before calling scan, so it is empty even when scan throws.
                val code = barcodeInput
                barcodeInput = ""
                // A null quantity lets the counter decide whether to ask for one; the fourth
                // argument and later ones are left at their defaults.
                handleScan(counter.scan(code, quantityMode, null))
            }
        }
    }

    /**
     * Repeats the original scan with the chosen item number; the choice dialog is closed first so
     * a new outcome can open another one.
     */
    fun chooseItemNo(itemNo: String) {
        guarded {
            val pending = chooseItem ?: return@guarded
            chooseItem = null
            handleScan(counter.scan(pending.barcode, quantityMode, null, itemNo))
        }
    }

    /**
     * Repeats the scan with both the item and the position already chosen, so the counter can go
     * on to quantity or counting.
     */
    fun choosePositionId(positionId: Long) {
        guarded {
            val pending = choosePosition ?: return@guarded
            choosePosition = null
            handleScan(counter.scan(pending.barcode, quantityMode, null, pending.itemNo, positionId))
        }
    }

    /**
     * The cancel message appears only if a choice dialog was really open, while the scan field is
     * always reset.
     */
    fun cancelChoice() {
        val wasOpen = chooseItem != null || choosePosition != null
        chooseItem = null
        choosePosition = null
        if (wasOpen) info("Atšaukta. Kiekis neįrašytas.")
        scanReady()
    }

    /**
     * Repeats the scan with foundElsewhere true, keeping any item and position already chosen in
     * the target.
     */
    fun confirmFoundElsewhere() {
        guarded {
            val target = confirmFound ?: return@guarded
            confirmFound = null
            handleScan(
                counter.scan(
                    target.barcode, quantityMode, null, target.itemNo,
                    target.chosenPositionId, true,
                ),
            )
        }
    }

    /**
     * Nothing is recorded when this confirmation is cancelled; the scan field is reset either way.
     */
    fun cancelFoundElsewhere() {
        val wasOpen = confirmFound != null
        confirmFound = null
        if (wasOpen) info("Atšaukta. Kiekis neįrašytas.")
        scanReady()
    }

    fun submitQuantity() {
        guarded {
            val target = quantityTarget ?: return@guarded
            // A null result keeps the quantity dialog open with an error, so the operator can fix
            // the input.
            val quantity = rackviaParseQuantity(quantityInput, true, false)
            if (quantity == null) {
                error("Kiekis turi būti didesnis už 0 (iki 0,01 tikslumu)")
                return@guarded
            }
            // The dialog closes only after the quantity parsed; the scan is repeated with the
            // quantity flag set to true whatever quantityMode is.
            quantityTarget = null
            handleScan(
                counter.scan(
                    target.barcode, true, quantity, target.itemNo,
                    target.chosenPositionId, target.foundElsewhere,
                ),
            )
        }
    }

    /**
     * The typed quantity is discarded as well, so reopening the dialog starts empty.
     */
    fun cancelQuantity() {
        val wasOpen = quantityTarget != null
        quantityTarget = null
        quantityInput = ""
        if (wasOpen) info("Atšaukta. Kiekis neįrašytas.")
        scanReady()
    }

    /**
     * scanOrigin is cleared so a later mapping of the same code does not resume this scan.
     */
    fun dismissConflict() {
        val wasOpen = mapConflict != null
        mapConflict = null
        scanOrigin = null
        if (wasOpen) info("Atšaukta. Kiekis neįrašytas.")
        scanReady()
    }

    /**
     * Outcomes that open a dialog leave the scan field alone, while Counted, MapConflict,
     * NotInList and every other outcome end with scanReady.
     */
    private fun handleScan(o: InvScanOutcome) {
        when (o) {
            is InvScanOutcome.ChooseItem -> {
                ok()
                chooseItem = o
                info(rackviaInvScanText(o))
            }
            is InvScanOutcome.ChoosePosition -> {
                ok()
                choosePosition = o
                info(rackviaInvScanText(o))
            }
            is InvScanOutcome.ConfirmFoundElsewhere -> {
                // Success feedback is not given here; warn fires error feedback for the
                // found-elsewhere case.
                confirmFound = o.target
                warn("PREKĖ RASTA KITOJE VIETOJE")
            }
            is InvScanOutcome.NeedsQuantity -> {
                ok()
                quantityInput = ""
                quantityTarget = o.target
                info(rackviaInvScanText(o))
            }
            is InvScanOutcome.NeedsRecount -> {
                // Both inputs are cleared so the recount dialog starts empty and no earlier
                // quantity remains.
                quantityInput = ""
                recountInput = ""
                recount = o.state
                warn(rackviaInvScanText(o))
            }
            is InvScanOutcome.MoveBlocked -> {
                quantityInput = ""
                moveBlocked = o.block
                warn("NEBAIGTAS PREKĖS PERKĖLIMAS")
            }
            is InvScanOutcome.Counted -> {
                quantityInput = ""
                // A count found elsewhere is a warning with error feedback; a normal count gives
                // success feedback and an info message.
                if (o.foundElsewhere) warn(rackviaInvScanText(o)) else { ok(); info(rackviaInvScanText(o)) }
                // A non-null assignPrompt opens the question whether to assign the counted
                // quantity to a destination.
                assignPrompt = o.assignPrompt
                scanReady()
            }
            is InvScanOutcome.MapConflict -> {
                dialogError = ""
                // Remembering the code lets confirmMapping resume the scan once this code is
                // mapped to an item.
                scanOrigin = o.barcode
                mapConflict = o
                error(rackviaInvScanText(o))
                scanReady()
            }
            is InvScanOutcome.NotInList -> {
                dialogError = ""
                scanOrigin = o.barcode
                // If barcodeInfo throws, the exception reaches guarded and the unknown-code dialog
                // stays closed.
                unknownBarcode = counter.barcodeInfo(o.barcode)
                error(rackviaInvScanText(o))
                scanReady()
            }
            else -> {
                error(rackviaInvScanText(o))
                scanReady()
            }
        }
    }

    /**
     * Sends the prompt's quantity as a single destination with the excess already confirmed.
     */
    fun confirmAssignExcess() {
        guarded {
            val prompt = assignPrompt ?: return@guarded
            assignPrompt = null
            handleAllocation(
                counter.allocate(
                    prompt.itemNo, prompt.fromLocation,
                    listOf(prompt.positionId to prompt.qty), true,
                ),
            )
        }
    }

    /**
     * Declining keeps the count but leaves it unassigned, hence a warning rather than the plain
     * cancel text.
     */
    fun cancelAssign() {
        val wasOpen = assignPrompt != null
        assignPrompt = null
        if (wasOpen) warn("Kiekis įrašytas, bet nepaskirstytas – LAUKIA PASKIRTIES VIETOS")
        scanReady()
    }

    /**
     * A null view means the item is not registered as found elsewhere at this location, so no
     * dialog opens.
     */
    fun openAllocation(itemNo: String, fromLocation: String) {
        guarded {
            val view = counter.allocationView(itemNo, fromLocation)
            if (view == null) {
                error("Šioje vietoje prekė kaip rasta kitur neregistruota")
            } else {
                // Inputs and any earlier excess question are cleared before the new view is shown.
                allocationInputs.clear()
                allocationExcess = null
                allocation = view
            }
        }
    }

    /**
     * Blank inputs are skipped, any unparsable input aborts the whole submission, and a parsed
     * zero is left out. Example: inputs for positions 10, 11 and 12 of "3", "" and "0" send only
     * position 10.
     */
    fun submitAllocation(excessConfirmed: Boolean = false) {
        guarded {
            val view = allocation ?: return@guarded
            val destinations = ArrayList<Pair<Long, Long>>()
            for (d in view.destinations) {
                val raw = allocationInputs[d.positionId].orEmpty().trim()
                if (raw.isEmpty()) continue
                val qty = rackviaParseQuantity(raw, true, true)
                if (qty == null) {
                    allocationExcess = null
                    error("Netinkamas kiekis")
                    return@guarded
                }
                // Only positive quantities reach the counter, so an all-zero or all-blank form
                // sends an empty list.
                if (qty > 0) destinations += d.positionId to qty
            }
            handleAllocation(
                counter.allocate(view.itemNo, view.fromLocation, destinations, excessConfirmed),
            )
        }
    }

    /**
     * Maps each allocation outcome to the allocation, excess and ambiguity dialogs.
     */
    private fun handleAllocation(o: InvAllocOutcome) {
        when (o) {
            is InvAllocOutcome.NeedsExcessConfirm -> {
                // With the allocation dialog open the excess question is shown; on the
                // assign-prompt path there is no dialog, so assignPrompt is cleared instead.
                if (allocation != null) allocationExcess = o.excesses else assignPrompt = null
            }
            is InvAllocOutcome.Ambiguous -> {
                allocation = null
                allocationExcess = null
                allocationInputs.clear()
                // The last argument, moveId, is null because this ambiguity comes from an
                // allocation and not from a transfer task.
                ambiguity = InvAmbiguity(o.itemNo, o.fromLocation, o.destination, o.positionId, o.qty, null)
                warn("DVIPRASMIŠKAS PERKĖLIMAS")
            }
            is InvAllocOutcome.Done -> {
                allocation = null
                allocationExcess = null
                allocationInputs.clear()
                // Each item with an unknown expected CSV quantity adds its own line under the main
                // message.
                val csvMessages = o.unknownExpected.map { "CSV KIEKIS NEŽINOMAS: $it" }
                info((listOf(o.message) + csvMessages).joinToString("\n"))
            }
            is InvAllocOutcome.Invalid -> { allocationExcess = null; error(o.message) }
        }
    }

    /**
     * Closes only the excess question; the allocation dialog and its inputs stay.
     */
    fun cancelAllocationExcess() { allocationExcess = null }

    fun cancelAllocation() {
        allocation = null
        allocationExcess = null
        allocationInputs.clear()
        scanReady()
    }

    /**
     * Only tasks waiting to be moved that have a moveId open the dialog, and not while another
     * dialog is open.
     */
    fun startMoveConfirm(task: InvTransferTask) {
        if (task.moveId == null || task.state != InvTransferState.LAUKIA_PERKELIMO || dialogOpen()) return
        val destination = task.toPositionId
        // An ambiguous task with a known destination goes straight to the ambiguity dialog instead
        // of the scan confirmation.
        if (task.ambiguous && destination != null) {
            ambiguity = InvAmbiguity(
                task.itemNo, task.fromLocation, task.toLocation,
                destination, task.qty, task.moveId,
            )
            return
        }
        // The scan field is cleared so the destination code must be scanned again for this task.
        moveScanInput = ""
        moveConfirm = task
    }

    fun cancelAmbiguity() { ambiguity = null }

    // -- Perkėlimo suderinimo veiksmai ------------------------------------------------------

    /** Pažymėtų partijų aibė CHOOSE žingsniui. */
    private fun selectedBatches(): Set<Long> =
        reconcileSelected.filterValues { it }.keys

    /**
     * Atveria suderinimą iš dviprasmiško perkėlimo. Jei perkėlimas turi moveId, jo partija
     * pažymima iš anksto; kitaip plane perduodamas nepaskirstytas kiekis iš pradinės vietos.
     */
    fun startReconcile() {
        // The ambiguity is consumed even if building the plan fails, so a failure closes that
        // dialog.
        val pair = ambiguity ?: return
        ambiguity = null
        val plan = try {
            // Without a moveId the unassigned quantity from the source location is passed in; with
            // a moveId the list is empty and the batch is preselected below.
            counter.reconcilePlan(
                pair.destinationPositionId,
                if (pair.moveId == null) listOf(pair.from to pair.qty) else emptyList(),
            )
        } catch (e: Exception) {
            error(e.message ?: "Klaida")
            null
        } ?: return
        // Every pending batch gets an entry; only the batch whose moveId matches the ambiguity
        // starts selected.
        reconcileSelected.clear()
        for (batch in plan.state.pending) {
            reconcileSelected[batch.moveId] =
                pair.moveId != null && batch.moveId == pair.moveId
        }
        reconcileScanInput = ""
        reconcileScanned = null
        reconcileTotalInput = ""
        reconcileTotal = null
        reconcileError = ""
        reconcileStep = InvReconcileStep.CHOOSE
        // The plan is set last because a non-null reconcilePlan opens the dialog, so every field
        // is reset before it shows.
        reconcilePlan = plan
    }

    /** Pažymi arba atžymi vieną CHOOSE sąrašo eilutę. */
    fun toggleReconcileBatch(moveId: Long) {
        // A missing entry counts as unselected, so the first toggle selects it.
        reconcileSelected[moveId] = !(reconcileSelected[moveId] ?: false)
        reconcileError = ""
    }

    /** Patikrina pasirinkimą ir pereina į PHYSICAL žingsnį. */
    fun reconcileChooseNext() {
        // The counter validates the selection; any problem text keeps the step at CHOOSE.
        val plan = reconcilePlan ?: return
        counter.reconcileSelectionProblem(plan, selectedBatches())?.let {
            reconcileError = it
            return
        }
        reconcileError = ""
        reconcileStep = InvReconcileStep.PHYSICAL
    }

    /** Operatorius patvirtina fizinį perkėlimą – pereinama į SCAN žingsnį. */
    fun reconcilePhysicalYes() {
        // Ignored outside PHYSICAL, so a stray call cannot skip the selection check.
        if (reconcileStep != InvReconcileStep.PHYSICAL) return
        reconcileStep = InvReconcileStep.SCAN
    }

    /** Bet kurio žingsnio atšaukimas – suderinimo būsena išvaloma. */
    fun cancelReconcile() {
        // Resets the same fields as startReconcile; the message only appears when a plan was
        // actually open.
        val wasOpen = reconcilePlan != null
        reconcilePlan = null
        reconcileSelected.clear()
        reconcileScanInput = ""
        reconcileScanned = null
        reconcileTotalInput = ""
        reconcileTotal = null
        reconcileError = ""
        reconcileStep = InvReconcileStep.CHOOSE
        if (wasOpen) info("Suderinimas atšauktas – niekas nepakeista")
        scanReady()
    }

    /** SCAN žingsnis: patikrintas kodas priimamas ir pereinama į TOTAL žingsnį. */
    fun reconcileSubmitScan() {
        // Both the plan and the SCAN step are required, so a late scan does nothing in other
        // steps.
        val plan = reconcilePlan ?: return
        if (reconcileStep != InvReconcileStep.SCAN) return
        val code = reconcileScanInput
        // The field is cleared before validation, so a rejected code must be scanned again.
        reconcileScanInput = ""
        counter.reconcileScanProblem(plan, code)?.let {
            reconcileError = it
            return
        }
        reconcileError = ""
        // The raw code is validated and its trimmed form is stored for reconcileConfirm.
        reconcileScanned = code.trim()
        reconcileStep = InvReconcileStep.TOTAL
    }

    /** TOTAL žingsnis: patikrintas bendras kiekis priimamas ir pereinama į SUMMARY žingsnį. */
    fun reconcileSubmitTotal() {
        val plan = reconcilePlan ?: return
        if (reconcileStep != InvReconcileStep.TOTAL) return
        // An unparsable total stays in TOTAL with an error; it is not sent to the counter.
        val total = rackviaParseQuantity(reconcileTotalInput, true, true) ?: run {
            reconcileError = "Netinkamas kiekis"
            return
        }
        // The total is checked against the currently selected batches, so changing the selection
        // invalidates it.
        counter.reconcileTotalProblem(plan, selectedBatches(), total)?.let {
            reconcileError = it
            return
        }
        reconcileError = ""
        reconcileTotal = total
        reconcileStep = InvReconcileStep.SUMMARY
    }

    /** Suvestinės skaičiai. */
    fun reconcileFigures(): InvReconcileFigures? {
        // Returns null until both a plan and an accepted total exist, so figures exist only from
        // SUMMARY on.
        val plan = reconcilePlan ?: return null
        val total = reconcileTotal ?: return null
        return counter.reconcileFigures(plan, selectedBatches(), total)
    }

    /** SUMMARY žingsnio patvirtinimas – suderinimas įrašomas. */
    fun reconcileConfirm() {
        // Every earlier step must have finished: plan, SUMMARY step, scanned code and total, or
        // nothing happens.
        guarded {
            val plan = reconcilePlan ?: return@guarded
            if (reconcileStep != InvReconcileStep.SUMMARY) return@guarded
            val code = reconcileScanned ?: return@guarded
            val total = reconcileTotal ?: return@guarded
            val batches = selectedBatches()
            // The plan is cleared before calling the counter, so Done and Stale leave the dialog
            // closed and only Invalid reopens it.
            reconcilePlan = null
            // The employee id may be null when no employee is selected or there is no employee
            // access.
            when (val outcome = counter.reconcile(plan, batches, code, total, employeeId())) {
                is InvReconcileOutcome.Done -> {
                    cancelReconcileState()
                    info(rackviaInvReconcileDoneText(outcome))
                }
                is InvReconcileOutcome.Invalid -> {
                    // Planas paliekamas atidarytas su klaida.
                    reconcilePlan = plan
                    reconcileError = outcome.message
                }
                is InvReconcileOutcome.Stale -> {
                    cancelReconcileState()
                    error(outcome.message)
                }
            }
        }
    }

    /** Suderinimo būsenos valymas. */
    private fun cancelReconcileState() {
        // Unlike cancelReconcile it neither clears reconcilePlan nor shows a message;
        // reconcileConfirm has already cleared the plan.
        reconcileSelected.clear()
        reconcileScanInput = ""
        reconcileScanned = null
        reconcileTotalInput = ""
        reconcileTotal = null
        reconcileError = ""
        reconcileStep = InvReconcileStep.CHOOSE
    }

    /**
     * The scanned code is cleared before the counter checks it, so a wrong destination needs a new
     * scan.
     */
    fun submitMoveConfirm() {
        guarded {
            val pending = moveConfirm ?: return@guarded
            val code = moveScanInput
            moveScanInput = ""
            // moveId is non-null here because startMoveConfirm opens this dialog only for tasks
            // that have one.
            when (val outcome = counter.confirmTransfer(pending.moveId!!, code)) {
                is InvMoveOutcome.Confirmed -> {
                    ok()
                    moveConfirm = null
                    info(rackviaInvMoveText(outcome))
                }
                is InvMoveOutcome.AlreadyConfirmed -> {
                    moveConfirm = null
                    info(rackviaInvMoveText(outcome))
                }
                is InvMoveOutcome.AmbiguousDestination -> {
                    moveConfirm = null
                    val destination = pending.toPositionId
                    // Without a destination position the ambiguity dialog cannot be built, so only
                    // the warning appears.
                    if (destination != null) {
                        ambiguity = InvAmbiguity(
                            pending.itemNo, pending.fromLocation, pending.toLocation,
                            destination, pending.qty, pending.moveId,
                        )
                    }
                    warn("DVIPRASMIŠKAS PERKĖLIMAS")
                }
                is InvMoveOutcome.DestinationNotCounted -> { moveConfirm = null; error(rackviaInvMoveText(outcome)) }
                is InvMoveOutcome.WrongDestination, is InvMoveOutcome.Invalid -> error(rackviaInvMoveText(outcome))
            }
        }
    }

    /**
     * Drops the pending confirmation without calling the counter.
     */
    fun cancelMoveConfirm() { moveConfirm = null; moveScanInput = "" }

    /**
     * Same preconditions as startMoveConfirm: a waiting task with a moveId and no open dialog.
     */
    fun requestUnassign(task: InvTransferTask) {
        if (task.state == InvTransferState.LAUKIA_PERKELIMO && task.moveId != null && !dialogOpen()) {
            unassignConfirm = task
        }
    }

    fun confirmUnassign() {
        guarded {
            val pending = unassignConfirm ?: return@guarded
            unassignConfirm = null
            // NeedsConfirm is not expected from unassign and leaves the dialog closed with no
            // message.
            when (val outcome = counter.unassign(pending.moveId!!)) {
                is InvConfirmOutcome.Done -> info(outcome.message)
                is InvConfirmOutcome.Invalid -> error(outcome.message)
                is InvConfirmOutcome.NeedsConfirm -> {}
            }
        }
    }

    fun cancelUnassign() { unassignConfirm = null }

    /**
     * First called with false; NeedsConfirm stores the count for the dialog, and the UI then calls
     * again with true.
     */
    fun requestComplete(confirmed: Boolean = false) {
        guarded {
            // Cleared first so any outcome other than NeedsConfirm closes the confirmation.
            confirmComplete = null
            when (val outcome = counter.completeActiveLocation(confirmed)) {
                is InvConfirmOutcome.NeedsConfirm -> confirmComplete = outcome.count
                is InvConfirmOutcome.Done -> info(outcome.message)
                is InvConfirmOutcome.Invalid -> error(outcome.message)
            }
        }
    }

    /**
     * Same two-call confirmation as requestComplete, applied to finishing the whole count.
     */
    fun requestGeneralFinish(confirmed: Boolean = false) {
        guarded {
            confirmGeneral = null
            when (val outcome = counter.finishGeneralCount(confirmed)) {
                is InvConfirmOutcome.NeedsConfirm -> confirmGeneral = outcome.count
                is InvConfirmOutcome.Done -> info(outcome.message)
                is InvConfirmOutcome.Invalid -> error(outcome.message)
            }
        }
    }

    /**
     * Order matters: an unfinished move blocks first, then a row with stock moved in goes to
     * recount, and only then does manual correction open.
     */
    fun startCorrection(row: RackviaInventoryStore.LocationRow) {
        val positionId = row.positionId
        // The move block check applies only to rows that have a position; rows without one go
        // straight to manual correction.
        if (positionId != null && showMoveBlockIfAny(row.itemNo)) return
        // Į vietą perkelta prekė koreguojama perskaičiavimu.
        if (positionId != null && row.movedIn > 0) {
            startRecount(positionId)
            return
        }
        correcting = row
        // An uncounted row starts with an empty field; otherwise the counted value is formatted
        // for editing.
        correctionInput = row.counted?.let { rackviaFormatQuantity(it) }.orEmpty()
    }

    /** Atveria „Perskaičiuoti" dialogą nurodytai padėčiai. */
    fun startRecount(positionId: Long) {
        // Like the other openers, refuses while a dialog is open so two dialogs never compete.
        if (dialogOpen()) return
        val state = try {
            counter.recountInfo(positionId)
        } catch (e: Exception) {
            error(e.message ?: "Klaida")
            null
        } ?: return
        // The block check uses the item from the fresh recount state, so a move started in the
        // meantime still blocks.
        if (showMoveBlockIfAny(state.itemNo)) return
        recountInput = ""
        recount = state
    }

    /** Jei prekės perkėlimas nebaigtas, rodo blokavimo dialogą; skaitymo klaida ignoruojama. */
    private fun showMoveBlockIfAny(itemNo: String): Boolean {
        // Read failures count as no block, so a broken read never stops the caller's dialog.
        val block = try {
            counter.moveBlockFor(itemNo)
        } catch (e: Exception) {
            null
        } ?: return false
        moveBlocked = block
        warn("NEBAIGTAS PREKĖS PERKĖLIMAS")
        return true
    }

    /**
     * Closes the block notice and resets the scan field.
     */
    fun dismissMoveBlocked() { moveBlocked = null; scanReady() }

    /** Perjungia kortelę į perkėlimo režimą. */
    fun openTransfersFromBlock() { moveBlocked = null; switchMode("PERKELIMAS") }

    /**
     * An invalid quantity keeps the dialog open; only Done closes it.
     */
    fun submitRecount() {
        guarded {
            val pending = recount ?: return@guarded
            val qty = rackviaParseQuantity(recountInput, true, true)
            if (qty == null) {
                error("Netinkamas kiekis")
                return@guarded
            }
            when (val outcome = counter.recount(pending, qty)) {
                is InvConfirmOutcome.Done -> {
                    recount = null
                    recountInput = ""
                    info(outcome.message)
                    scanReady()
                }
                is InvConfirmOutcome.Invalid -> {
                    // When the quantities changed, the dialog is reloaded with fresh data and
                    // cleared input; because that text differs from the move-block text, the
                    // message is also shown as an error below.
                    if (outcome.message == "Kiekiai pasikeitė – atidarykite perskaičiavimą iš naujo") {
                        // If this reload throws, guarded shows the exception message instead.
                        recount = counter.recountInfo(pending.positionId)
                        recountInput = ""
                    }
                    // For an unfinished move the recount closes and the block dialog takes its
                    // place; the error is only shown for the other texts.
                    if (outcome.message == "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima") {
                        recount = null
                        recountInput = ""
                        showMoveBlockIfAny(pending.itemNo)
                    } else {
                        error(outcome.message)
                    }
                }
                is InvConfirmOutcome.NeedsConfirm -> {}
            }
        }
    }

    /**
     * Discards the input; the cancel message appears only when the dialog was open.
     */
    fun cancelRecount() {
        val wasOpen = recount != null
        recount = null
        recountInput = ""
        if (wasOpen) info("Atšaukta. Kiekis neįrašytas.")
        scanReady()
    }

    /**
     * Parses first and keeps the dialog open on bad input; the counter is not called then.
     */
    fun submitCorrection() {
        guarded {
            val row = correcting ?: return@guarded
            val qty = rackviaParseQuantity(correctionInput, true, true)
            if (qty == null) {
                error("Netinkamas kiekis")
                return@guarded
            }
            // correcting is cleared before the call, so neither Invalid nor a thrown exception
            // reopens the dialog.
            correcting = null
            when (val outcome = counter.correct(row.positionId, row.itemNo, qty)) {
                is InvConfirmOutcome.Done -> info(outcome.message)
                is InvConfirmOutcome.Invalid -> {
                    // The error is shown unless the message is the move-block text and a block
                    // dialog was actually opened.
                    if (outcome.message != "Nebaigtas šios prekės perkėlimas – kol jis nepatvirtintas ar kiekis nepaskirstytas, šios prekės šioje vietoje skaičiuoti ar koreguoti negalima" ||
                        !showMoveBlockIfAny(row.itemNo)
                    ) {
                        error(outcome.message)
                    }
                }
                is InvConfirmOutcome.NeedsConfirm -> {}
            }
        }
    }

    /**
     * The counter reports whether anything was undone; false becomes an error.
     */
    fun undo() {
        guarded { if (counter.undo()) info("Paskutinis veiksmas atšauktas") else error("Atšaukti nėra ko") }
    }

    // ---------- Kamera ----------

    /** Ar kameros nuskaitymas šiuo metu gali būti priimtas nurodytam taikiniui. */
    fun cameraCanAnalyze(target: InvCameraTarget): Boolean =
        canContinue && (moveConfirm != null || (if (reconcilePlan != null) {
            // A move confirmation accepts any camera code; while a reconcile plan is open only its
            // SCAN step does; the barcode tool comes next; otherwise no dialog or confirmation may
            // be open and the target must be ITEM or LOCATION.
            reconcileStep == InvReconcileStep.SCAN
        } else {
            barcodeTool || (!dialogOpen() && correcting == null && confirmLeave == null &&
                confirmReopen == null && confirmComplete == null &&
                confirmGeneral == null && !employeeDialog &&
                (target == InvCameraTarget.ITEM || target == InvCameraTarget.LOCATION))
        }))

    /**
     * Priima kameros nuskaitytą kodą ir perduoda jį aktyviam laukui.
     * Grąžina `true`, kai nuskaityta vieta.
     */
    fun cameraCode(code: String, target: InvCameraTarget): Boolean {
        // The routing follows the same priority as cameraCanAnalyze, and each branch fills the
        // matching input before calling its submit method.
        if (moveConfirm != null) {
            moveScanInput = code
            submitMoveConfirm()
            return false
        }
        if (reconcilePlan != null && reconcileStep == InvReconcileStep.SCAN) {
            reconcileScanInput = code
            reconcileSubmitScan()
            return false
        }
        if (barcodeTool) {
            barcodeToolInput = code
            submitBarcodeTool()
            return false
        }
        // Only the location path returns true; every other destination returns false.
        if (target == InvCameraTarget.LOCATION) {
            locationInput = code
            submitLocation()
            return true
        }
        barcodeInput = code
        submitScan()
        return false
    }

    // ---------- Neatpažintas barkodas, BarcodeMap pakeitimas ir perteklinis įrašymas ----------

    fun cancelUnknown() {
        // Clears scanOrigin so a later mapping does not resume this scan.
        val wasOpen = unknownBarcode != null
        unknownBarcode = null
        scanOrigin = null
        if (wasOpen) info("Atšaukta. Kiekis neįrašytas.")
        scanReady()
    }

    /** Atveria neatpažinto kodo pririšimo paiešką CSV sąraše. */
    fun startLinkFromUnknown() {
        // The unknown-code dialog closes and the link search opens for the same code.
        val info = unknownBarcode ?: return
        unknownBarcode = null
        openLinkSearch(info)
    }

    fun startLinkFromConflict() {
        val conflict = mapConflict ?: return
        // If the code info cannot be read, the conflict dialog stays open and shows the error in
        // dialogError.
        val info = try {
            counter.barcodeInfo(conflict.barcode)
        } catch (e: Exception) {
            dialogError = e.message ?: "Klaida"
            return
        }
        mapConflict = null
        openLinkSearch(info)
    }

    /**
     * Resets the query, results and error so each search starts empty; linkFor is set last because
     * it opens the dialog.
     */
    private fun openLinkSearch(info: InvBarcodeInfo) {
        linkQuery = ""
        linkResults = emptyList()
        dialogError = ""
        linkFor = info
    }

    /**
     * Ignored when no link dialog is open; a failed search keeps the previous results.
     */
    fun searchLinkItems() {
        if (linkFor == null) return
        val found = try {
            counter.searchCsvItems(linkQuery)
        } catch (e: Exception) {
            dialogError = e.message ?: "Klaida"
            return
        }
        linkResults = found
        // An empty result is a non-blocking dialog error, not a status message.
        dialogError = if (found.isEmpty()) "CSV sąraše tokios prekės nerasta" else ""
    }

    /**
     * Leaves BarcodeMap and quantities untouched and forgets the origin scan.
     */
    fun cancelLink() {
        val wasOpen = linkFor != null
        linkFor = null
        linkResults = emptyList()
        linkQuery = ""
        dialogError = ""
        scanOrigin = null
        if (wasOpen) info("Atšaukta. BarcodeMap ir kiekiai nepakeisti.")
        scanReady()
    }

    /** Paruošia BarcodeMap pakeitimo planą pasirinktai prekei. */
    fun chooseMappingItem(barcode: String, itemNo: String) {
        guarded {
            // A planned mapping closes every source dialog (link, conflict, extra form) so the
            // plan confirmation is the only one shown.
            when (val outcome = counter.planMapping(barcode, itemNo)) {
                is InvMappingOutcome.Planned -> {
                    linkFor = null
                    linkResults = emptyList()
                    mapConflict = null
                    extraForm = false
                    extraInCsv = null
                    dialogError = ""
                    mappingPlan = outcome.plan
                }
                is InvMappingOutcome.Invalid -> dialogError = outcome.message
                else -> {}
            }
        }
    }

    /**
     * Forgets the origin scan, so cancelling never resumes the scan.
     */
    fun cancelMapping() {
        val wasOpen = mappingPlan != null
        mappingPlan = null
        scanOrigin = null
        if (wasOpen) info("Atšaukta. BarcodeMap ir kiekiai nepakeisti.")
        scanReady()
    }

    /**
     * Pritaiko BarcodeMap pakeitimą. Jei planas atidarytas iš nuskaityto kodo, skenavimas
     * tęsiamas su nauja preke – iš karto arba uždarius paveiktų korekcijų sąrašą.
     */
    fun confirmMapping() {
        // Guarded, so an exception from applyMapping or the resumed scan becomes an error after
        // mappingPlan and scanOrigin are already cleared.
        guarded {
            val plan = mappingPlan ?: return@guarded
            mappingPlan = null
            // The scan resumes only when the stored origin equals the mapped code. Example:
            // scanning X gives a conflict, X is mapped to item 7, and the continuation is X with
            // 7; plans started from the barcode tool have no origin.
            val origin = scanOrigin?.takeIf { it == plan.barcode }
            val continuation = origin?.let { it to plan.targetItemNo }
            scanOrigin = null
            when (val outcome = counter.applyMapping(plan, employeeId())) {
                is InvMappingOutcome.Done -> {
                    // When corrections are affected the resume waits until that list closes;
                    // otherwise it runs at once.
                    if (outcome.corrections.isNotEmpty()) {
                        affected = outcome.corrections
                        pendingContinue = continuation
                        warn(
                            rackviaInvMappingDoneText(outcome) +
                                "\nREIKIA PATIKRINTI ANKSČIAU SUSKAIČIUOTAS PREKES",
                        )
                    } else {
                        info(rackviaInvMappingDoneText(outcome))
                        if (continuation != null) continueScan(continuation) else scanReady()
                    }
                }
                is InvMappingOutcome.Stale -> { error(outcome.message); scanReady() }
                is InvMappingOutcome.Invalid -> { error(outcome.message); scanReady() }
                is InvMappingOutcome.Planned -> {}
            }
        }
    }

    /** Pakartoja sustabdytą skenavimą su nurodyta preke. */
    private fun continueScan(cont: Pair<String, String>) {
        // Has no guard of its own; every caller reaches it from inside guarded.
        val result = counter.scan(cont.first, quantityMode, null, cont.second)
        handleScan(result)
    }

    /**
     * The continuation is always dropped, and it only runs while no correction dialog is open;
     * otherwise the scan field is reset.
     */
    private fun afterAffectedClosed() {
        val cont = pendingContinue
        pendingContinue = null
        if (cont != null && correctionTarget == null) continueScan(cont) else scanReady()
    }

    /** Atveria atvirų korekcijų sąrašą. */
    fun openCorrectionList() {
        // A read failure leaves the list closed and shows the error.
        if (dialogOpen()) return
        correctionList = try {
            counter.openCorrections()
        } catch (e: Exception) {
            error(e.message ?: "Klaida")
            null
        }
    }

    /**
     * Closing the list also resets the scan field.
     */
    fun closeCorrectionList() { correctionList = null; scanReady() }

    /** Barkodų įrankis: įvestas ar nuskaitytas kodas nukreipiamas į pririšimo dialogą. */
    fun openBarcodeTool() {
        // Clears scanOrigin so a mapping started from the tool never resumes an older scan.
        if (dialogOpen()) return
        barcodeToolInput = ""
        dialogError = ""
        scanOrigin = null
        barcodeTool = true
    }

    /**
     * Not guarded: it only reads code info and opens the link dialog, and the mapping is then
     * applied through guarded methods.
     */
    fun submitBarcodeTool() {
        val code = barcodeToolInput.trim()
        // An empty code stays in the tool dialog with a hint.
        if (code.isEmpty()) { dialogError = "Įveskite arba nuskenuokite barkodą"; return }
        val found = try {
            counter.barcodeInfo(code)
        } catch (e: Exception) {
            dialogError = e.message ?: "Klaida"
            return
        }
        barcodeTool = false
        openLinkSearch(found)
    }

    fun cancelBarcodeTool() { barcodeTool = false; dialogError = ""; scanReady() }

    /** Perkrauna atviras korekcijas ir pašalina iš rodomų sąrašų jau išspręstas. */
    private fun reloadCorrections() {
        // A failed read leaves every displayed list untouched.
        val fresh = runCatching { counter.openCorrections() }.getOrNull() ?: return
        val openIds = fresh.map { it.correctionId }.toSet()
        // affected shrinks to rows that are both still open and already listed, taking the fresh
        // row data; an empty result becomes null, which closes the list. Example: listed ids 1 and
        // 2 with open ids 2 and 3 leave row 2.
        affected = affected?.let { current ->
            val smaller = fresh.filter { row -> current.any { it.correctionId == row.correctionId } }
            smaller.ifEmpty { null }
        }
        // The full list is replaced only when it is already open; this method never opens it.
        if (correctionList != null) correctionList = fresh
        // A correction that is no longer open closes its resolve dialog.
        correctionTarget?.row?.let { target ->
            if (target.correctionId !in openIds) correctionTarget = null
        }
    }

    /** Atveria korekcijos sprendimo dialogą, jei korekcija dar atvira. */
    fun startCorrectionResolve(correctionId: Long) {
        // A correction that is missing or already resolved reloads the lists instead of opening
        // the dialog.
        guarded {
            val view = counter.correctionView(correctionId)
            if (view != null && view.row.open) {
                dialogError = ""
                correctionTarget = view
            } else {
                reloadCorrections()
                error("Korekcija jau išspręsta")
            }
        }
    }

    fun applyCorrectionTo(positionId: Long?) {
        // Does nothing when no correction dialog is open; the chosen position may be null.
        guarded { correctionTarget?.let { handleCorrection(it, counter.applyCorrection(it, positionId, employeeId())) } }
    }

    /**
     * Shared by applyCorrectionTo and submitRecountCorrection to close or refresh dialogs after a
     * correction attempt.
     */
    private fun handleCorrection(v: InvCorrectionView, o: InvCorrectionOutcome) {
        // Captured before the reload because reloadCorrections may set affected to null.
        val familyWasOpen = affected != null
        when (o) {
            is InvCorrectionOutcome.Done -> {
                correctionTarget = null
                recountFor = null
                reloadCorrections()
                info(o.message)
            }
            is InvCorrectionOutcome.Stale -> {
                // On Stale the view is reloaded and may become null, which closes the dialog; the
                // message stays inside the dialog.
                correctionTarget = counter.correctionView(v.row.correctionId)
                recountFor = null
                dialogError = o.message
            }
            is InvCorrectionOutcome.Blocked -> {
                correctionTarget = null
                recountFor = null
                reloadCorrections()
                error("REIKIA KOREKCIJOS: ${o.message}")
            }
        }
        when {
            // If this call emptied the affected list, the pending scan resumes; if no correction
            // screen is left, the scan field is reset.
            familyWasOpen && affected == null -> afterAffectedClosed()
            affected == null && correctionList == null && correctionTarget == null -> scanReady()
        }
    }

    fun startRecountCorrection(target: InvCorrectionTarget) {
        // Kandidatas su perskaičiavimo problema neatidaromas.
        if (correctionTarget == null || target.recountProblem != null) return
        // Refused while no correction dialog is open or when the candidate has a recount problem.
        recountFromInput = ""
        recountToInput = ""
        dialogError = ""
        recountFor = target
    }

    fun cancelRecountCorrection() {
        recountFor = null
        dialogError = ""
    }

    /**
     * Both quantities must parse; otherwise the error is shown inside the dialog and the counter
     * is not called.
     */
    fun submitRecountCorrection() {
        guarded {
            val view = correctionTarget ?: return@guarded
            val target = recountFor ?: return@guarded
            val fromTo = rackviaParseQuantity(recountFromInput, true, true)
            val toQty = rackviaParseQuantity(recountToInput, true, true)
            if (fromTo == null || toQty == null) {
                dialogError = "Netinkamas kiekis"
                return@guarded
            }
            handleCorrection(
                view,
                counter.recountCorrection(view, target.positionId, fromTo, toQty, employeeId()),
            )
        }
    }

    /**
     * Closes the resolve dialog and its recount form without calling the counter.
     */
    fun cancelCorrectionTarget() {
        correctionTarget = null
        recountFor = null
        dialogError = ""
    }

    /**
     * On Done the left correction is removed from the affected list; the open correction count is
     * reloaded by guarded's refresh.
     */
    fun leaveCorrection(correctionId: Long) {
        guarded {
            when (val outcome = counter.leaveCorrection(correctionId)) {
                is InvConfirmOutcome.Done -> {
                    val familyWasOpen = affected != null
                    // Removing the last row sets affected to null, which closes the list.
                    affected = affected?.filter { it.correctionId != correctionId }?.ifEmpty { null }
                    warn(outcome.message)
                    when {
                        // Same closing rule as handleCorrection: resume the pending scan when the
                        // list just emptied, or reset the scan field when nothing is open.
                        familyWasOpen && affected == null -> afterAffectedClosed()
                        affected == null && correctionList == null -> scanReady()
                    }
                }
                is InvConfirmOutcome.Invalid -> error(outcome.message)
                is InvConfirmOutcome.NeedsConfirm -> {}
            }
        }
    }

    /**
     * Only when the list was open: warn that unresolved rows stay and resume the pending scan
     * inside guarded, so a blocked card shows an error instead; otherwise it just resets the scan
     * field.
     */
    fun closeAffected() { val familyWasOpen = affected != null; affected = null; if (familyWasOpen) { warn("Neišspręsti kiekiai lieka REIKIA KOREKCIJOS – juos galėsite išspręsti vėliau."); guarded { afterAffectedClosed() } } else scanReady() }

    /**
     * Null when there is no employee access or the id cannot be read.
     */
    private fun employeeId(): String? = employees?.let { runCatching { it.currentId() }.getOrNull() }

    /**
     * Shared opener; every earlier conflict, CSV hit and error is cleared so the form starts
     * fresh.
     */
    private fun openExtraForm(barcode: String, itemNo: String) {
        extraItemInput = itemNo
        extraBarcodeInput = barcode
        extraQtyInput = ""
        extraConflict = null
        extraInCsv = null
        dialogError = ""
        extraForm = true
    }

    /** Atveria perteklinio įrašymo formą neatpažintam kodui. */
    fun startExtraFromUnknown() {
        val info = unknownBarcode ?: return
        unknownBarcode = null
        // Prefills the single extra item if there is exactly one, else the mapped item, else an
        // empty item number.
        openExtraForm(barcode = info.barcode, itemNo = info.extraItems.singleOrNull() ?: info.mappedItemNo.orEmpty())
    }

    /** Atveria tuščią perteklinio įrašymo formą. */
    fun openExtraTool() {
        // Refused while a dialog is open; it clears scanOrigin so the form is not tied to an
        // earlier scan.
        if (dialogOpen()) return
        scanOrigin = null
        openExtraForm(barcode = "", itemNo = "")
    }

    /** Išsaugo perteklinį įrašą; be barkodo – kai [withoutBarcode]. */
    fun saveExtra(withoutBarcode: Boolean = false) {
        // Ignored when the form is closed; a bad quantity stays in the form as a dialog error.
        guarded {
            if (!extraForm) return@guarded
            val quantity = rackviaParseQuantity(extraQtyInput, true, false)
                ?: run { dialogError = "Kiekis turi būti didesnis už 0 (iki 0,01 tikslumu)"; return@guarded }
            // Cleared before saving so a CSV hint from an earlier try does not remain.
            extraInCsv = null
            // withoutBarcode sends an empty barcode so the entry is saved without one.
            val outcome = counter.registerExtra(
                if (withoutBarcode) "" else extraBarcodeInput,
                extraItemInput,
                quantity,
            )
            // Only Done closes the form; a conflict, a CSV hit or an invalid entry keeps it open
            // with its own message.
            when (outcome) {
                is InvExtraOutcome.Done -> { ok(); extraForm = false; extraConflict = null; dialogError = ""; scanOrigin = null; info(rackviaInvExtraDoneText(outcome)); scanReady() }
                is InvExtraOutcome.BarcodeConflict -> { extraConflict = outcome.message; dialogError = "" }
                is InvExtraOutcome.InCsv -> { extraConflict = null; extraInCsv = outcome.itemNo; dialogError = rackviaInvExtraInCsvText(outcome.itemNo) }
                is InvExtraOutcome.Invalid -> { extraConflict = null; dialogError = outcome.message }
            }
        }
    }

    /**
     * Hides only the conflict text; the form stays open for editing.
     */
    fun cancelExtraConflict() { extraConflict = null }

    /** The item is in the CSV: the form's barcode is linked to it (BarcodeMap plan) instead. */
    fun continueExtraWithInCsv(itemNo: String) = chooseMappingItem(extraBarcodeInput, itemNo)

    /**
     * Discards the form and forgets the origin scan; the cancel message appears only if the form
     * was open.
     */
    fun cancelExtra() {
        val wasOpen = extraForm
        extraForm = false
        extraConflict = null
        extraInCsv = null
        dialogError = ""
        scanOrigin = null
        if (wasOpen) info("Atšaukta. Kiekis neįrašytas.")
        scanReady()
    }
}
