/*
 * Holds a start attempt's outcome: either the started job, or a refusal with its reason, message
 * and optional detail.
 */
package com.example.barcodescanner

sealed class InvStartResult {
    data class Started(val job: InvJob) : InvStartResult()
    /** [detail] — необязательные дополнительные данные отказа. */
    data class Refused(val reason: InvStartRefusal, val message: String, val detail: Any? = null) : InvStartResult()
}
