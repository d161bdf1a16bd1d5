package com.example.barcodescanner.license

/** License states as reported by the server. */
enum class LicenseState {
    /**
     * LicenseStatusCodec stores these names and reads them back with valueOf, so renaming one
     * makes stored blobs decode as null.
     */
    NOT_ACTIVATED,
    TRIAL_ACTIVE,
    TRIAL_EXPIRED,
    PRO_ACTIVE,
    PRO_EXPIRED,
    LICENSE_REVOKED,
    LICENSE_TRANSFERRED
}
