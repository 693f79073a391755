/*
 * Stand-in for the device's Android Keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that reads the alias and key
 * size from KeyGenParameterSpec. It is what AgentPrefs (EncryptedSharedPreferences, through Tink)
 * asks of the device. Tests and the start install it before the app starts, as the device has it.
 */
package stubs

import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Armazem::class.java.name)
        put("KeyGenerator.AES", GeradorAes::class.java.name)
    }

    /** The device's key store: every instance sees the same keys. */
    class Armazem : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (chaves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            chaves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(chaves.keys.toList())
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    /** Generates an AES key and keeps it under the spec's alias, as the device does. */
    class GeradorAes : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        // KeyGenParameterSpec is read by name: the app may load its own copy of the class.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val tamanho = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (tamanho > 0) bits = tamanho
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            val chave = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            chaves[checkNotNull(alias) { "KeyGenParameterSpec required" }] = chave
            return chave
        }
    }

    companion object {
        private val chaves = ConcurrentHashMap<String, Key>()

        /** Registers the provider once for the process, as the device's system does. */
        @JvmStatic
        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
