package com.example.barcodescanner.license

/** A device key that can sign data. */
interface DeviceKey {
    /**
     * Public key encoded as an X.509 SubjectPublicKeyInfo structure.
     */
    val publicKeySpki: ByteArray
    fun sign(data: ByteArray): ByteArray
    /** Attestation certificate chain of the key. */
    fun attestationChain(): List<ByteArray>
}
