package com.example.barcodescanner.license

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

/**
 * A provider of the installation's device key.
 */
interface DeviceKeyProvider {
    /** The existing device key, or `null` when there is none. */
    fun existing(): DeviceKey?

    /**
     * Returns the device key, creating it when needed. The optional challenge
     * is used for key attestation.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    /**
     * Unlike existing(), this may create a key, so it can throw any of the keystore and crypto
     * exceptions listed above. A normal return always gives a non-null key, and the challenge
     * defaults to null.
     */
    fun getOrCreate(attestationChallenge: ByteArray? = null): DeviceKey

    fun securityLevel(): KeySecurityLevel
}
