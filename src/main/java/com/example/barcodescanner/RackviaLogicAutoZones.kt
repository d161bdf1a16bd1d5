/*
 * Extension functions on RackviaScreenState handle four things: editing the default automatic
 * zones, picking zones for a CSV import, a one-time fill of the zone catalog from stored products,
 * and a background sync of the route model and zone history with the server. The settings flow
 * keeps a saved snapshot next to an editable selection. requestSaveZoneSettings computes their
 * diff, and commitZoneSettings persists the selection and then starts the background sync.
 * Background work runs on plain threads registered in backgroundWork, and sync results return to
 * the UI through uiHandler and refreshRouteStatus.
 */
package com.example.barcodescanner

import com.example.barcodescanner.license.ServerResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferences flag that marks the catalog backfill as done; once it is true,
 * backfillZoneCatalogInBackground returns immediately.
 */
private const val ZONE_CATALOG_BACKFILL_KEY = "rackvia_zone_catalog_backfilled_v141"

internal fun RackviaScreenState.openAutoZoneSettings() {
        val catalog = runCatching { autoZoneStore.catalog() }.getOrDefault(emptyList())
        val saved = runCatching { autoZoneStore.defaults() }.getOrDefault(emptyList())
        // Saved defaults are merged into the catalog, so a saved zone missing from the catalog
        // still appears as a choice.
        zoneSettingsCatalog = rackviaSortZones(catalog + saved)
        zoneSettingsSaved = saved
        zoneSettingsSelection.clear()
        // The selection starts as a copy of the saved list, which is why an immediate save finds
        // an empty diff.
        zoneSettingsSelection.addAll(saved)
        // Clearing the diff and the message drops any pending confirmation left from a previous
        // visit.
        zoneSettingsDiff = null
        zoneSettingsMessage = ""
        zoneHistoryUnsynced = runCatching { autoZoneStore.unsyncedCount() }.getOrDefault(0)
        settingsSection = "AUTO_ZONES"
    }

internal fun RackviaScreenState.toggleZoneSetting(zone: String) {
        if (zone in zoneSettingsSelection) zoneSettingsSelection.remove(zone) else zoneSettingsSelection.add(zone)
        zoneSettingsMessage = ""
    }

internal fun RackviaScreenState.requestSaveZoneSettings() {
        // The saved snapshot is compared with the current selection; only a non-empty diff is
        // stored for confirmation, otherwise just the no-changes message is set.
        val diff = rackviaZoneDiff(zoneSettingsSaved, zoneSettingsSelection.toList())
        if (diff.isEmpty) {
            zoneSettingsMessage = "Pakeitimų nėra"
        } else {
            zoneSettingsDiff = diff
        }
    }

internal fun RackviaScreenState.commitZoneSettings() {
        val next = zoneSettingsSelection.toList()
        zoneSettingsDiff = null
        // If the save fails, the saved snapshot and the selection stay as they were, so the user
        // can retry.
        runCatching { autoZoneStore.saveDefaults(next) }
            .onSuccess {
                // The defaults are re-read from the store so the UI shows what was actually
                // persisted; `next` is only a fallback if the read throws.
                zoneSettingsSaved = runCatching { autoZoneStore.defaults() }.getOrDefault(next)
                zoneSettingsSelection.clear()
                zoneSettingsSelection.addAll(zoneSettingsSaved)
                zoneSettingsMessage = "Išsaugota naujiems darbams. Pradėtų darbų nustatymai nesikeičia."
                zoneHistoryUnsynced = runCatching { autoZoneStore.unsyncedCount() }.getOrDefault(0)
                playSuccessFeedback(context)
                // Istorija su pakeitimais (ir ankstesni, kurie liko
                // nepersiųsti) iškart siunčiama serveriui.
                syncRoutesAndHistoryInBackground()
            }
            .onFailure {
                zoneSettingsMessage = "Neišsaugota: ${it.message ?: "nežinoma klaida"}"
                playErrorFeedback(context)
            }
    }

      // -------- priskyrimas importo darbui --------
      // Išankstinis pasirinkimas – pagal CSV zonas ir globalias numatytąsias.
    internal fun RackviaScreenState.openImportZoneSelection(preview: RackviaImportPreview) {
        val defaults = runCatching { autoZoneStore.defaults() }.getOrDefault(emptyList())
        importZoneSelection.clear()
        importZoneSelection.addAll(rackviaPreselectedImportZones(preview.csvZones, defaults))
        importZonePreview = preview
    }

internal fun RackviaScreenState.toggleImportZone(zone: String) {
        if (zone in importZoneSelection) importZoneSelection.remove(zone) else importZoneSelection.add(zone)
    }

internal fun RackviaScreenState.confirmImportZones() {
        val preview = importZonePreview ?: return
        // Only zones present in the CSV survive; e.g. csvZones [A, B] with selection {B, C} gives
        // chosen [B].
        val chosen = rackviaSortZones(importZoneSelection.filter { it in preview.csvZones })
        // The pending preview is cleared before the import starts, so a second confirm returns at
        // the elvis check.
        importZonePreview = null
        // Patvirtinus – importas vykdomas per atnaujintą preview su jobZones.
        importCsvFromFolder(preview.copy(autoZones = chosen))
        }

internal fun RackviaScreenState.cancelImportZones() {
        importZonePreview = null
        importZoneSelection.clear()
        status = "Importas atšauktas – darbas nesukurtas"
    }

      // -------- egzistuojantys produktai → katalogas --------
      // Vienkartinis foninis „backfill“: skenuoja lokalią DB ir esamą archyvą,
      // surinktas unikalias zonas prideda į katalogą. Pavykus archyvo skenavimui
      // ir katalogo įrašymui – žymi kaip atlikta.
    internal fun RackviaScreenState.backfillZoneCatalogInBackground() {
        // Runs at most once per install once successful; a failed attempt leaves the flag unset
        // and retries on a later call.
        if (prefs.getBoolean(ZONE_CATALOG_BACKFILL_KEY, false)) return
        val thread = Thread {
            val zones = HashSet<String>()
            // A failure in the local DB scan is swallowed, and zones gathered before the failure
            // are still used.
            runCatching {
                localDb.forEachProduct { product ->
                    rackviaLocationZone(product.vieta)?.let { zones.add(it) }
                }
            }
            val archiveScanned = runCatching {
                val cursor = archiveStore.readableDatabase.rawQuery(
                    "SELECT payload FROM archive_products",
                    null,
                )
                cursor.use {
                    while (it.moveToNext()) {
                        // Rows whose payload is not valid JSON are skipped rather than ending the
                        // scan.
                        val product = runCatching { JSONObject(it.getString(0)) }.getOrNull() ?: continue
                        // Products flagged extraFound are left out of the catalog.
                        if (product.optBoolean("extraFound", false)) continue
                        rackviaLocationZone(product.optString("vieta"))?.let { zones.add(it) }
                    }
                }
            }.isSuccess
            val catalogSaved = runCatching { autoZoneStore.backfillCatalog(zones) }.isSuccess
            // Žymima tik kai pavyko abu – kitaip kitas paleidimas dar pabandys.
            if (archiveScanned && catalogSaved) {
                prefs.edit().putBoolean(ZONE_CATALOG_BACKFILL_KEY, true).apply()
            }
        }
        // The thread is registered in backgroundWork before it starts.
        backgroundWork.add(thread)
        thread.start()
    }

      // -------- modelių sync ir zonų istorijos siuntimas (fonas) --------

    internal fun RackviaScreenState.refreshRouteStatus() {
        val active = runCatching { routeStore.active() }.getOrNull()
        routeActiveLabel = active?.label.orEmpty()
        val problem = runCatching { routeStore.lastProblem() }.getOrDefault("")
        // A value of 0 means no check has been recorded, which selects the not-yet-checked text
        // below.
        val lastAt = runCatching { routeStore.lastCheckAt() }.getOrDefault(0L)
        routeStatusText = buildString {
            append(if (lastAt > 0) "Paskutinė patikra: ${rackviaFormatDateTime(lastAt)}" else "Serveris dar netikrintas")
            if (problem.isNotBlank()) append("\n").append(problem)
        }
        zoneHistoryUnsynced = runCatching { autoZoneStore.unsyncedCount() }.getOrDefault(0)
    }

    /**
     * Uses the device's default time zone; e.g. a midnight timestamp in local time formats as
     * "yyyy-MM-dd 00:00".
     */
    internal fun rackviaFormatDateTime(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(ms))

    /**
     * Foninė tinklo operacija: tikrinamas maršruto modelis ir siunčiama nesiųsta
     * zonų istorija. Jokio UI dialogo – problemos tik įrašomos kaip paskutinės
     * patikros būsena; rankiniu būdu paleidus iš karto rodoma „Tikrinama…“.
     */
    internal fun RackviaScreenState.syncRoutesAndHistoryInBackground(manual: Boolean = false) {
        // routeSyncRunning stays true until the block posted to uiHandler clears it, so calls made
        // in between return without starting a second thread.
        if (routeSyncRunning) return
        routeSyncRunning = true
        if (manual) routeStatusText = "Tikrinama…"
        val thread = Thread {
            var lastProblem: String? = null
            try {
                val coordinator = licenseCoordinator()
                val active = runCatching { routeStore.active() }.getOrNull()
                // The active model's hash is sent so the server can answer with its current offer;
                // a null active sends a null hash.
                when (val check = coordinator.checkRoute(active?.sha256, engineVersion = 1)) {
                    is ServerResult.Ok -> {
                        val offer = check.value.offer
                        // No offer from the server deactivates the local model. A hash that
                        // differs case-insensitively, or any offer when nothing is active,
                        // triggers activation.
                        if (offer == null) {
                            routeStore.deactivate()
                        } else if (!offer.sha256.equals(active?.sha256, ignoreCase = true)) {
                            val definition = offer.json
                            if (definition == null) {
                                lastProblem = "Serveris neatsiuntė modelio – lieka ankstesnis"
                            } else {
                                // A rejected definition leaves the previous model active, and both
                                // outcomes are reported to the server under the offer's assignment
                                // id.
                                when (val activated = routeStore.activate(definition, offer.sha256, offer.assignmentId)) {
                                    is RackviaRouteActivation.Activated ->
                                        runCatching { coordinator.reportRoute(offer.assignmentId, "ACTIVATED") }
                                    is RackviaRouteActivation.Rejected -> {
                                        lastProblem = "Gautas modelis netinkamas, neaktyvuotas (lieka ankstesnis): ${activated.reason}"
                                        runCatching { coordinator.reportRoute(offer.assignmentId, "REJECTED", activated.reason) }
                                    }
                                }
                            }
                        } else if (active != null && active.assignmentId != offer.assignmentId) {
                            // Tas pats modelis, naujas priskyrimas – pakanka patvirtinti kontaktą.
                            runCatching { coordinator.reportRoute(offer.assignmentId, "ACTIVATED") }
                        }
                    }
                    is ServerResult.Unreachable -> lastProblem = "Serveris nepasiekiamas – naudojamas išsaugotas modelis"
                    is ServerResult.Rejected -> lastProblem = "Serveris atmetė užklausą (${check.reason.name})"
                }

                // Nesiųsta zonų istorija: maks. 10 partijų po 25 įrašus per paleidimą.
                var loop = 0
                // The post-increment allows at most 10 batches of 25, so each run sends at most
                // 250 entries.
                while (loop++ < 10) {
                    val batch = autoZoneStore.unsynced(limit = 25)
                    if (batch.isEmpty()) break
                    val batchArray = JSONArray()
                    batch.forEach { entry ->
                        batchArray.put(JSONObject().apply {
                            put("entry_id", entry.entryId)
                            put("created_at_ms", entry.createdAt)
                            put("kind", entry.kind)
                            put("job_id", entry.jobId)
                            put("added", JSONArray(entry.added))
                            put("removed", JSONArray(entry.removed))
                            put("selected", JSONArray(entry.selected))
                        })
                    }
                    val sync = coordinator.syncZoneHistory(batchArray.toString())
                    if (sync is ServerResult.Ok) {
                        val confirmed = sync.value.toSet()
                        // Only ids that the server confirms and that were in this batch are marked
                        // synced; anything else stays unsynced for a later run.
                        val accepted = confirmed.intersect(batch.map { it.entryId }.toSet())
                        autoZoneStore.markSynced(accepted)
                        // Example: 24 of 25 confirmed marks 24 and stops; the next run fetches the
                        // remaining entry again.
                        if (accepted.size < batch.size) break // dalis nepatvirtinta – bus kita proga
                    } else {
                        // A route problem found earlier takes priority over the history message.
                        lastProblem = lastProblem ?: "Istorija dar neišsiųsta (bus išsiųsta atsiradus ryšiui)"
                        break
                    }
                }
            } catch (e: Exception) {
                // Any exception, including one from deactivate or activate, which are not wrapped,
                // ends the whole run, including the history upload.
                lastProblem = "Patikros klaida: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // The check is recorded even after an error; a null problem means the run finished
                // cleanly.
                runCatching { routeStore.recordCheck(lastProblem) }
                // The flag is cleared on the UI handler together with the status refresh, so the
                // UI sees both changes at once.
                uiHandler.post {
                    routeSyncRunning = false
                    refreshRouteStatus()
                }
            }
        }
        backgroundWork.add(thread)
        thread.start()
    }
