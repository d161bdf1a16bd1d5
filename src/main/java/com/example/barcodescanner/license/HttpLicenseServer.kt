/*
 * Sends JSON requests to the license, update, route and zone endpoints and turns each HTTP code
 * and body into a ServerResult that is Ok, Rejected or Unreachable. Each endpoint method builds a
 * request object and a parse lambda and passes both to call. call checks the network hook, writes
 * the body, reads at most MAX_JSON_BYTES back and leaves the decision to mapResponse. mapResponse
 * accepts only bodies with a boolean ok field, so HTML error pages and redirects show up as
 * connection problems, not license answers. download is the one request without a body: it streams
 * an update file to disk, resumes from a partial file with a Range header and enforces
 * MAX_APK_BYTES.
 */
package com.example.barcodescanner.license

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A missing key and an explicit JSON null both give null; only a present, non-null value goes
 * through getString.
 */
fun JSONObject.optStr(name: String): String? =
    if (has(name) && !isNull(name)) getString(name) else null

/**
 * Same lookup as optStr, but a missing or null field throws JSONException, which call maps to
 * INVALID_RESPONSE.
 */
fun JSONObject.reqStr(name: String): String =
    optStr(name) ?: throw JSONException("trūksta $name")

/**
 * Long counterpart of optStr: a missing or null field gives null instead of the exception getLong
 * would throw.
 */
fun JSONObject.optLongOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) getLong(name) else null

/**
 * HTTP-клієнт сервера ліцензій, оновлень і маршрутів: POST JSON на ендпоінти /v1/…,
 * відповіді мапляться у типізований [ServerResult].
 *
 *  - Тіло відповіді понад [MAX_JSON_BYTES] — транспортна помилка (BadResponse),
 *    а не відповідь сервера.
 *  - Редиректи не виконуються; запити не ретраяться і не буферизуються офлайн.
 *
 * Статуси з відповідей відновлюються через [LicenseJson].
 */
class HttpLicenseServer(
    baseUrl: String,
    private val networkAvailable: () -> Boolean = { true },
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 20_000,
) : LicenseServerApi, UpdateServerApi, RouteServerApi {

    // Every endpoint path starts with a slash, so trailing slashes are removed to avoid a double
    // slash, e.g. a base ending in "/api/" becomes "/api" before "/v1/challenge" is appended.
    private val base = baseUrl.trimEnd('/')

    // An IOException while the hook reports no network is blamed on connectivity; any other
    // failure, or an IOException with the network up, counts as the server being unavailable.
    private fun problemFor(e: Exception): ConnectionProblem =
        if (e is IOException && !networkAvailable()) ConnectionProblem.NO_NETWORK
        else ConnectionProblem.SERVER_UNAVAILABLE

    // A null stream, such as an absent error body, reads as an empty string, and mapResponse then
    // judges the response by status code alone.
    private fun readLimited(stream: InputStream?, limit: Int = MAX_JSON_BYTES): String {
        stream ?: return ""
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        stream.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The size is checked after each chunk is buffered, so a body of exactly limit
                // bytes passes, while a larger one throws BadResponse after buffering at most one
                // extra 8192-byte chunk.
                if (out.size() > limit) throw BadResponse()
            }
        }
        return out.toString("UTF-8")
    }

    // Never throws to its caller: the parse lambda runs inside the try, so JSON errors it raises
    // are also mapped to a result here.
    private fun <T> call(path: String, body: JSONObject, parse: (JSONObject) -> T): ServerResult<T> {
        // Checked before opening a connection, so an offline device fails at once instead of
        // waiting for the connect timeout.
        if (!networkAvailable()) return ServerResult.Unreachable(ConnectionProblem.NO_NETWORK)
        val conn = try {
            URL(base + path).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            // Некоректна адреса чи протокол — серверу не достукатись
            return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        }
        try {
            // Encoded explicitly as UTF-8 to match the charset declared in Content-Type below.
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            conn.requestMethod = "POST"
            // Redirects are not followed, so a 3xx reaches mapResponse, which always turns it into
            // INVALID_RESPONSE.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(bytes) }

            val code = conn.responseCode
            // Помилка читання тіла не є BadResponse: порожнє тіло мапиться за кодом відповіді
            val text = try {
                // For codes of 400 and above the body is only available from errorStream; below
                // 400, including 3xx, inputStream is read.
                readLimited(if (code >= 400) conn.errorStream else conn.inputStream)
            } catch (e: BadResponse) {
                throw e
            } catch (e: IOException) {
                ""
            }
            // Example: a 503 whose body cannot be read becomes "" and gives SERVER_UNAVAILABLE; a
            // 404 in the same situation gives INVALID_RESPONSE.
            return mapResponse(code, text, parse)
        } catch (e: HttpRetryException) {
            // 5xx — сервер недоступний, решта — невалідна відповідь
            return ServerResult.Unreachable(if (e.responseCode() >= 500) ConnectionProblem.SERVER_UNAVAILABLE else ConnectionProblem.INVALID_RESPONSE)
        } catch (e: BadResponse) {
            // Reached only for a body over MAX_JSON_BYTES, which counts as a malformed answer
            // rather than a server outage.
            return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        } catch (e: JSONException) {
            // Поля відповіді не того типу чи відсутні — той самий клас, що битий JSON
            return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        } catch (e: IllegalArgumentException) {
            // Некоректні дані запиту чи відповіді — вгадати результат не можна
            return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        } catch (e: Exception) {
            // HttpRetryException is a subtype of IOException, so it must be caught above this
            // catch-all to be classified by status code instead of by problemFor.
            return ServerResult.Unreachable(problemFor(e))
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn.disconnect()
        }
    }

    /** Тонка чиста карта коду+тіла у типізований результат (тестовий шов без мережі). */
    internal fun <T> mapResponse(code: Int, text: String, parse: (JSONObject) -> T): ServerResult<T> {
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
        // Без булевого "ok" тіло не є відповіддю протоколу: вирішує лише код
        if (json == null || !json.has("ok") || json.opt("ok") !is Boolean) {
            // Example: an HTML page with 502 gives SERVER_UNAVAILABLE; the same page with 200, or
            // {"ok":"yes"} with any code below 500, gives INVALID_RESPONSE.
            return ServerResult.Unreachable(if (code >= 500) ConnectionProblem.SERVER_UNAVAILABLE else ConnectionProblem.INVALID_RESPONSE)
        }
        if (json.getBoolean("ok")) {
            // parse runs only here. A JSON error it throws propagates out of mapResponse, and call
            // turns it into INVALID_RESPONSE.
            return if (code == 200) ServerResult.Ok(parse(json))
            else ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE) // ok=true приймається лише з кодом 200
        }
        // Невірний challenge — проблема каналу, а не відмова в ліцензії
        val error = json.optStr("error")
        // Checked before the rejection lookup, so this error never becomes a Rejected result,
        // whatever the HTTP status.
        if (error == "CHALLENGE_INVALID") return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        // Matches the error string by exact enum name. The UNKNOWN entry is excluded, so a server
        // sending "UNKNOWN" is handled like any unrecognized code and becomes SERVER_UNAVAILABLE
        // at 5xx.
        val reason = LicenseRejection.entries.firstOrNull { it.name == error && it != LicenseRejection.UNKNOWN }
        // Невідомий код помилки з 5xx — збій сервера
        if (reason == null && code >= 500) return ServerResult.Unreachable(ConnectionProblem.SERVER_UNAVAILABLE)
        // Клієнт не слідує редиректам: 3xx не є відповіддю протоколу
        if (code in 300..399) return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        // Reached for ok=false with a recognized error at any code outside 3xx, or an unrecognized
        // error below 500 outside 3xx; e.g. 403 with an unknown error gives Rejected(UNKNOWN). A
        // status object is attached when one is present.
        return ServerResult.Rejected(reason ?: LicenseRejection.UNKNOWN, json.optJSONObject("status")?.let(LicenseJson::status))
    }

    // Sends an empty JSON object. A response missing challenge or server_time_ms fails parsing and
    // gives INVALID_RESPONSE.
    override fun challenge(): ServerResult<ServerChallenge> =
        call("/v1/challenge", JSONObject()) {
            ServerChallenge(it.reqStr("challenge"), it.getLong("server_time_ms"))
        }

    // restore_pending is optional and defaults to false; installation_id, device_recognized and
    // status are required.
    override fun registerDevice(request: DeviceRegistrationRequest): ServerResult<DeviceRegistration> =
        call("/v1/devices/register", JSONObject().apply {
            put("public_key_spki", request.publicKeySpki)
            put("attestation_chain", JSONArray(request.attestationChain))
            put("android_id_sha256", request.androidIdSha256 ?: JSONObject.NULL) // null → у JSON null
            put("app_version_code", request.appVersionCode)
            put("challenge", request.serverChallenge)
            put("signature", request.signature)
            // Поля попередньої інсталяції пишуться лише разом з її id
            request.previousInstallationId?.let { previousInstallationId ->
                put("previous_installation_id", previousInstallationId)
                // Whenever a previous installation id is set, a null phone reference is sent as an
                // empty string and evidence_grants as an array, empty by default.
                put("previous_phone_ref", request.previousPhoneRef.orEmpty())
                put("evidence_grants", JSONArray(request.evidenceGrants))
            }
        }) { json ->
            DeviceRegistration(json.reqStr("installation_id"), json.getBoolean("device_recognized"),
                LicenseJson.status(json.getJSONObject("status")),
                json.optBoolean("restore_pending", false))
        }

    // Both timing fields are required integers, and a missing one makes the result
    // INVALID_RESPONSE.
    override fun startEmailVerification(request: SignedInstallationRequest): ServerResult<EmailCodeSent> =
        call("/v1/email/start", signedJson(request)) { json ->
            EmailCodeSent(json.getInt("resend_after_seconds"), json.getInt("code_valid_seconds"))
        }

    // verifyEmail, status, commitJob, abortJob and activatePro share one pattern: they send the
    // signed envelope and require a status object back.
    override fun verifyEmail(request: SignedInstallationRequest): ServerResult<LicenseStatus> =
        call("/v1/email/verify", signedJson(request)) { LicenseJson.status(it.getJSONObject("status")) }

    override fun status(request: SignedInstallationRequest): ServerResult<LicenseStatus> =
        call("/v1/license/status", signedJson(request)) { LicenseJson.status(it.getJSONObject("status")) }

    @Throws(JSONException::class)
    override fun reserveJob(request: JobReserveRequest): ServerResult<JobReserveResponse> =
        call("/v1/jobs/reserve", JSONObject().apply {
            put("installation_id", request.installationId)
            put("op_id", request.opId)
            put("session_id", request.sessionId)
            put("file_binding", request.fileBinding)
            put("nonce", request.clientNonce)
            put("challenge", request.serverChallenge)
            put("signature", request.signature)
            // When null, the key is left out entirely instead of being sent as a JSON null.
            request.appVersionCode?.let { put("app_version_code", it) }
        }) { json ->
            JobReserveResponse(json.reqStr("grant_token"), LicenseJson.status(json.getJSONObject("status")))
        }

    override fun commitJob(request: SignedInstallationRequest): ServerResult<LicenseStatus> =
        call("/v1/jobs/commit", signedJson(request)) { LicenseJson.status(it.getJSONObject("status")) }

    override fun abortJob(request: SignedInstallationRequest): ServerResult<LicenseStatus> =
        call("/v1/jobs/abort", signedJson(request)) { LicenseJson.status(it.getJSONObject("status")) }

    override fun activatePro(request: SignedInstallationRequest): ServerResult<LicenseStatus> =
        call("/v1/pro/activate", signedJson(request)) { LicenseJson.status(it.getJSONObject("status")) }

    // recovery_token may be missing or null in the answer, while pending_admin_review is required.
    override fun requestRecovery(request: RecoveryRequest): ServerResult<RecoveryResponse> =
        call("/v1/recovery/request", JSONObject().apply {
            put("installation_id", request.installationId)
            put("session_id", request.sessionId)
            put("file_binding", request.fileBinding)
            put("original_grant", request.originalGrantToken ?: "") // null пишеться порожнім рядком
            put("old_device_key", request.oldDeviceKeySha256)
            put("new_public_key", request.newPublicKeySpki)
            put("new_device_key", request.newDeviceKeySha256)
            put("new_attestation_chain", JSONArray(request.newAttestationChain))
            put("nonce", request.clientNonce)
            put("challenge", request.serverChallenge)
            put("signature", request.signature)
        }) { json ->
            RecoveryResponse(json.optStr("recovery_token"), json.getBoolean("pending_admin_review"))
        }

    // Envelope used by every SignedInstallationRequest call: the installation id, the challenge, a
    // nested fields object and the signature. syncZoneHistory adds payload beside these keys at
    // the top level.
    private fun signedJson(request: SignedInstallationRequest) = JSONObject().apply {
        put("installation_id", request.installationId)
        put("challenge", request.serverChallenge)
        put("fields", JSONObject().apply { request.fields.forEach { (k, v) -> put(k, v) } })
        put("signature", request.signature)
    }

    // The explicit type argument lets the parse lambda return null, so Ok(null) means the server
    // answered but offered no update.
    override fun checkUpdate(request: SignedInstallationRequest): ServerResult<UpdateOffer?> =
        // Відсутній чи null "update" → оновлення нема
        call<UpdateOffer?>("/v1/updates/check", signedJson(request)) { json ->
            json.optJSONObject("update")?.let(LicenseJson::updateOffer)
        }

    // The body is ignored, but Ok(Unit) still requires ok=true with code 200.
    override fun reportUpdate(request: SignedInstallationRequest): ServerResult<Unit> =
        call("/v1/updates/report", signedJson(request)) { }

    // A missing route gives RouteCheck(null). When route is present, every field except json is
    // required, and json becomes null if it is missing, null or empty.
    override fun checkRoute(request: SignedInstallationRequest): ServerResult<RouteCheck> =
        call("/v1/routes/check", signedJson(request)) { json ->
            RouteCheck(json.optJSONObject("route")?.let { r ->
                RouteOffer(
                    assignmentId = r.getString("assignment_id"),
                    modelId = r.getString("model_id"),
                    version = r.getInt("version"),
                    name = r.getString("name"),
                    sha256 = r.getString("sha256"),
                    json = if (r.isNull("json")) null else r.optString("json").takeIf { it.isNotEmpty() },
                )
            })
        }

    override fun reportRoute(request: SignedInstallationRequest): ServerResult<Unit> =
        call("/v1/routes/report", signedJson(request)) { }

    // payload goes beside the envelope keys, not inside fields. The accepted array in the answer
    // is read as strings, in order.
    override fun syncZoneHistory(request: SignedInstallationRequest, payload: String): ServerResult<List<String>> =
        call("/v1/zones/history", signedJson(request).apply { put("payload", payload) }) { json ->
            json.getJSONArray("accepted").let { a -> List(a.length()) { a.getString(it) } }
        }

    // On success returns the number of bytes now in target, which includes any resumed prefix.
    override fun download(
        path: String,
        target: File,
        cancelled: () -> Boolean,
        progress: (downloaded: Long, total: Long) -> Unit,
    ): ServerResult<Long> {
        // Завантаження дозволене лише з ендпоінта оновлень
        if (!path.startsWith("/v1/updates/download/")) return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        // The path is checked before the network, so a forbidden path gives INVALID_RESPONSE even
        // when offline.
        if (!networkAvailable()) return ServerResult.Unreachable(ConnectionProblem.NO_NETWORK)
        // Наявний файл докачується з його кінця
        val partial = target.isFile
        // Example: a 1,000-byte leftover file makes start 1000; a missing target makes it 0.
        val start = if (partial) target.length() else 0L
        val conn = try {
            URL(base + path).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
        }
        try {
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs // тайм-аут на кожне читання: мовчазний вузол не тримає завантаження вічно
            conn.useCaches = false
            // An empty existing file sends no Range header and is downloaded from the start.
            if (start > 0) conn.setRequestProperty("Range", "bytes=$start-")
            val code = conn.responseCode
            // A missing file is reported as a rejection, not a connection problem.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return ServerResult.Rejected(LicenseRejection.UNKNOWN)
            // 416 на Range: файл уже докачано повністю
            if (code == 416) return ServerResult.Ok(start)
            if (code >= 500) return ServerResult.Unreachable(ConnectionProblem.SERVER_UNAVAILABLE)
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
            }
            // 200 на наш Range — сервер ігнорує Range, тож файл перезаписується з нуля
            val resumed = code == HttpURLConnection.HTTP_PARTIAL && start > 0
            // Example: start 1000 with 206 and Content-Length 500 gives total 1500 and appends.
            // The same start with 200 overwrites the file and counts from 0.
            val total = (if (resumed) start else 0L) +
                (conn.getHeaderField("Content-Length")?.toLongOrNull() ?: 0L).coerceAtLeast(0L)
            // Checked before the file is opened, so an advertised size over the limit leaves any
            // partial file untouched.
            if (total > MAX_APK_BYTES) return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
            var written = if (resumed) start else 0L
            // Appends only when resuming; otherwise the file is truncated before the first byte is
            // written.
            FileOutputStream(target, resumed).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked before each read. Bytes already written stay in
                        // target, so a later call resumes from them.
                        if (cancelled()) return ServerResult.Unreachable(ConnectionProblem.SERVER_UNAVAILABLE)
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        // Checked after each write, so the file can exceed the limit by up to one
                        // 64 KiB buffer before the call returns.
                        if (written > MAX_APK_BYTES) return ServerResult.Unreachable(ConnectionProblem.INVALID_RESPONSE)
                        // Without Content-Length, total is 0 or just start, so callers may see
                        // downloaded exceed total.
                        progress(written, total)
                    }
                }
            }
            return ServerResult.Ok(written)
        } catch (e: Exception) {
            // Connect and read timeouts arrive here as IOExceptions and are classified by
            // problemFor.
            return ServerResult.Unreachable(problemFor(e))
        } finally {
            conn.disconnect()
        }
    }

    // Private marker for an oversized JSON body; only readLimited throws it.
    private class BadResponse : Exception()

    companion object {
        /** Ліміти розміру: тіло JSON-відповіді та завантажуваний APK. */
        const val MAX_JSON_BYTES = 256 * 1024
        /**
         * 200 MiB, i.e. 209,715,200 bytes; MAX_JSON_BYTES is 262,144 bytes.
         */
        const val MAX_APK_BYTES = 200L * 1024 * 1024

        /** networkAvailable для фабрики: активна мережа з можливістю INTERNET. */
        fun connectivityCheck(context: Context): () -> Boolean {
            // Captures only the application context, and every call of the returned lambda queries
            // the current active network instead of reusing an earlier answer.
            val app = context.applicationContext
            return {
                try {
                    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                    // No active network, or a network without the INTERNET capability, both count
                    // as offline.
                    caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                } catch (e: Exception) {
                    true // перевірка неможлива — вважаємо мережу доступною
                }
            }
        }
    }
}
