package com.example.barcodescanner.license

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** AndroidKeyStore ECDSA P-256 device key; StrongBox preferred, with a fallback
 * when it is unavailable. The attestation challenge is bound at key creation. */
class AndroidKeystoreDeviceKeyManager(
    private val alias: String = PRODUCTION_ALIAS
) : DeviceKeyProvider {

    /** True if a key already exists under this alias (does not create one). */
    fun exists(): Boolean = keyStore().containsAlias(alias)

    /** The existing key, or null if there is none or it can't be loaded. Never
     * creates one. */
    override fun existing(): DeviceKey? = try {
        // Any failure while loading counts as no key, so a broken entry is not reported as an
        // error.
        if (exists()) load() else null
    } catch (e: Exception) {
        null
    }

    /** The security level actually achieved by this key; UNKNOWN if it can't be
     * determined. */
    override fun securityLevel(): KeySecurityLevel {
        return try {
            val ks = keyStore()
            val key = ks.getKey(alias, null) as? PrivateKey ?: return KeySecurityLevel.UNKNOWN
            val factory = KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
            val info = factory.getKeySpec(key, KeyInfo::class.java)
            // KeyInfo.securityLevel needs API 31; older releases only report in or out of secure
            // hardware, so hardware keys are reported as TEE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> KeySecurityLevel.STRONGBOX
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> KeySecurityLevel.TEE
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> KeySecurityLevel.SOFTWARE
                    else -> KeySecurityLevel.UNKNOWN
                }
            } else {
                @Suppress("DEPRECATION")
                if (info.isInsideSecureHardware) KeySecurityLevel.TEE else KeySecurityLevel.SOFTWARE
            }
        } catch (e: Exception) {
            KeySecurityLevel.UNKNOWN
        }
    }

    /** Generate (once) or load the key, binding [attestationChallenge] to it at
     * creation time. Call [securityLevel] afterwards for the achieved level. */
    override fun getOrCreate(attestationChallenge: ByteArray?): DeviceKey {
        // Generates only when the alias is empty; an existing key keeps the challenge it was
        // created with and the new one is ignored.
        if (!exists()) generate(attestationChallenge)
        return load()
    }

    fun delete() {
        val ks = keyStore()
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    }

    /**
     * Null means no key or a failed lookup, unlike false for a software key.
     */
    fun isHardwareBacked(): Boolean? {
        return try {
            val ks = keyStore()
            val key = ks.getKey(alias, null) as? PrivateKey ?: return null
            val factory = KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
            val info = factory.getKeySpec(key, KeyInfo::class.java)
            info.isInsideSecureHardware
        } catch (e: Exception) {
            null
        }
    }

    /**
     * AndroidKeyStore must be loaded, with no stream, before any lookup.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }

    private fun generate(challenge: ByteArray?) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        fun spec(strongbox: Boolean): KeyGenParameterSpec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .apply { if (challenge != null) setAttestationChallenge(challenge) }
            .apply { if (strongbox) setIsStrongBoxBacked(true) }
            .build()

        // StrongBox first; retry without it if the provider rejects the request.
        try {
            // StrongBox unavailability surfaces as a ProviderException, so the same generator is
            // reinitialized without StrongBox.
            generator.initialize(spec(strongbox = true))
            generator.generateKeyPair()
        } catch (e: ProviderException) {
            generator.initialize(spec(strongbox = false))
            generator.generateKeyPair()
        }
    }

    private fun load(): DeviceKey {
        val ks = keyStore()
        // The cast throws if the entry is not a private key; getOrCreate passes that on.
        val key = ks.getKey(alias, null) as PrivateKey
        // The encoded certificate chain; empty if unavailable.
        val chain = ks.getCertificateChain(alias)
            ?.map { it.encoded }
            ?: emptyList()
        // Assumes a certificate exists for the alias; without one this throws.
        val publicSpki = ks.getCertificate(alias).publicKey.encoded
        return object : DeviceKey {
            override val publicKeySpki: ByteArray = publicSpki
            override fun sign(data: ByteArray): ByteArray {
                // A fresh Signature per call, so calls never share signing state.
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initSign(key)
                sig.update(data)
                return sig.sign()
            }
            // A lone certificate is not reported as an attestation chain.
            override fun attestationChain(): List<ByteArray> =
                if (chain.size > 1) chain else emptyList()
        }
    }

    companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Changing the alias leaves the old key behind and creates a new one.
         */
        const val PRODUCTION_ALIAS = "warevinto_device_key_v1"
    }
}
