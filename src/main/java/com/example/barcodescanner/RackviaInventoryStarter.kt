/*
 * Decides whether an import review may become a new inventory job and, if so, creates it. start
 * runs a fixed chain of refusal checks and prepares a permit for a freshly generated job id.
 * Inside one sql.tx block it then re-checks active work, creates the job from the review's rows
 * and records the permit. After the block returns, the permit is marked committed; any exception
 * marks it failed and re-reads active work to choose between an ACTIVE_WORK and an ERROR refusal.
 */
package com.example.barcodescanner

import java.util.UUID

/**
 * Pradeda inventorizaciją: darbas sukuriamas ir leidimas įrašomas per vieną [InvSql.tx] sandorį.
 *
 * Leidimas ruošiamas per [InvJobPermits]; nepavykus sukurti darbo, leidimas pažymimas kaip nepavykęs.
 */
class RackviaInventoryStarter(
    private val sql: InvSql,
    private val store: RackviaInventoryStore,
    private val guard: InvWorkGuard,
    private val permits: InvJobPermits,
    /** Maršruto momentinė kopija; `null`, jei jos nėra. */
    private val route: () -> InvRouteSnapshot? = { null },
    private val newJobId: () -> String = { UUID.randomUUID().toString() },
) {

    /** Aktyvus darbas, kurį galima tęsti. Tik SKAITO: niekada nepradeda darbo. */
    fun resumeCandidate(): InvJob? = store.activeJob()

    /** Neužbaigtas darbas, blokuojantis naują inventorizaciją. `null` — draudimo nėra. */
    fun blockingWork(): InvActiveWork? = guard.activeWork()

    // Returns the first refusal met, in the numbered order below. A review with both a mapping
    // problem and no valid rows therefore reports MAPPING_INVALID. A job is attempted only when
    // every check passes and the permit is granted.
    fun start(
        review: InvImportReview,
        currentSha256: String,
        skipConfirmed: Boolean,
        resultsFileConfirmed: Boolean = false,
    ): InvStartResult {
        // 1) Nieko negalima surašyti pusiau susitarus dėl stulpelių.
        review.mappingProblem?.let { problem ->
            return InvStartResult.Refused(InvStartRefusal.MAPPING_INVALID, problem)
        }
        // 2) Tuščias failas — darbas nekuriamas.
        if (review.valid.isEmpty()) {
            return InvStartResult.Refused(
                InvStartRefusal.NO_VALID_ROWS,
                "Faile nėra tinkamų eilučių – darbas nesukurtas",
            )
        }
        // 3) Ankstesnio darbo ATASKAITA aptikta kaip produkcinis failas — tik aiškus patvirtinimas.
        if (review.isWarevintoResultsFile && !resultsFileConfirmed) {
            return InvStartResult.Refused(
                InvStartRefusal.NEEDS_RESULTS_FILE_CONFIRMATION,
                "Pasirinktas ankstesnio „Warevinto“ darbo rezultatų failas." +
                    " Importuoti galima tik patvirtinus.",
            )
        }
        // 4) Praleidimai PRIVALO būti patvirtinti prieš kuriant darbą.
        if (review.invalid.isNotEmpty() && !skipConfirmed) {
            return InvStartResult.Refused(
                InvStartRefusal.NEEDS_SKIP_CONFIRMATION,
                "Klaidingų eilučių: ${review.invalid.size}. Importuoti tik ${review.valid.size} tinkamas eilutes galima tik patvirtinus.",
            )
        }
        // 5) Failas turi būti tas pats, koks buvo peržiūrėtas.
        if (!currentSha256.equals(review.sha256, ignoreCase = true)) {
            // The hashes are compared ignoring case, so the same digest written in upper- or
            // lowercase hex still counts as the reviewed file.
            return InvStartResult.Refused(
                InvStartRefusal.FILE_CHANGED,
                "Failas pasikeitė po peržiūros – patikrinkite jį iš naujo",
            )
        }
        // 6) Neužbaigtas darbas — naujo negalima pradėti.
        val work = guard.activeWork()
        // Checked before any permit is prepared, so a blocked start never touches permits; the
        // same check repeats inside the transaction in case work appeared meanwhile.
        if (work != null) {
            return InvStartResult.Refused(
                InvStartRefusal.ACTIVE_WORK,
                rackviaInvActiveWorkText(work),
                work,
            )
        }

        // One id serves both the permit and the job, so the recorded permit refers to this job.
        val jobId = newJobId()
        val permit = permits.prepare(jobId, review.sha256)
        // A denied permit returns before the try block, so no transaction runs and failed is never
        // called for it.
        val granted = when (permit) {
            is InvPermit.Denied ->
                return InvStartResult.Refused(InvStartRefusal.LICENSE_DENIED, permit.message, permit.reason)
            is InvPermit.Granted -> permit
        }
        return try {
            val job = sql.tx {
                // Sandoryje patikrinama dar kartą, ar neatsirado neužbaigto darbo.
                val lockedWork = guard.activeWork()
                if (lockedWork != null) {
                    // Throwing leaves the block and reaches the catch, which returns ACTIVE_WORK
                    // if the guard still reports this work.
                    throw InvStoreException(rackviaInvActiveWorkText(lockedWork))
                }
                // A missing snapshot is stored as an empty hash, JSON and label.
                val routeSnapshot = route()
                val job = store.createJob(
                    jobId,
                    review.sourceFile,
                    review.sha256,
                    true,
                    review.valid,
                    (
                        review.invalid.map {
                            InvSkippedRow(
                                it.lineNo,
                                it.reason,
                                it.raw,
                                InvSkipKind.INVALID,
                            )
                        } +
                            review.excludedExtraFound.map {
                                InvSkippedRow(
                                    it.lineNo,
                                    it.reason,
                                    it.raw,
                                    InvSkipKind.RESULTS_EXTRA_FOUND,
                                )
                            }
                    ).sortedBy(InvSkippedRow::rowNo),
                    routeSnapshot?.sha256.orEmpty(),
                    routeSnapshot?.json.orEmpty(),
                    routeSnapshot?.label.orEmpty(),
                    review.header,
                    review.mapping.encode() +
                        (if (review.hasHeader) ";header" else ";no-header") +
                        ";${review.delimiter}",
                    review.charsetName,
                    review.sourceKind.name,
                )
                // Leidimas įrašomas tame pačiame sandoryje kaip ir darbas.
                permits.recordInTransaction(granted)
                job
            }
            // Sandoris įvykdytas – leidimas pažymimas kaip panaudotas.
            permits.committed(granted)
            InvStartResult.Started(job)
        } catch (e: Exception) {
            // A null exception message falls back to the exception's simple class name.
            val message = e.message ?: e::class.java.simpleName
            // Wrapped so that a failure while marking the permit cannot replace the refusal built
            // below.
            runCatching { permits.failed(granted, message) }
            // If re-reading active work throws, this counts as no active work, and the generic
            // ERROR refusal follows.
            val blockingWork = runCatching { guard.activeWork() }.getOrNull()
            if (blockingWork != null) {
                InvStartResult.Refused(
                    InvStartRefusal.ACTIVE_WORK,
                    rackviaInvActiveWorkText(blockingWork),
                    blockingWork,
                )
            } else {
                InvStartResult.Refused(InvStartRefusal.ERROR, "Inventorizacija nesukurta: $message")
            }
        }
    }
}
