package com.example.barcodescanner.license

/** Resultado de una llamada al servidor. Distingue un rechazo del servidor
 *  de un fallo de conexión. */
sealed class ServerResult<out T> {
    /**
     * Accepted result. With T covariant, Rejected and Unreachable, typed Nothing, fit any
     * ServerResult<T> unchanged.
     */
    data class Ok<T>(val value: T) : ServerResult<T>()

    /** El servidor respondió y rechazó la petición. */
    data class Rejected(val reason: LicenseRejection, val status: LicenseStatus? = null) : ServerResult<Nothing>()

    /** No se pudo hablar con el servidor; [problem] indica el motivo. */
    data class Unreachable(val problem: ConnectionProblem) : ServerResult<Nothing>()
}
