/*
 * Builds TLS SSLContexts. One is made from certificates read from a stream and loaded into an
 * in-memory key store, which backs both its trust managers and its key managers. The other uses
 * the platform's default managers.
 */
package com.pelmenix.yqparking

import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object HttpsCert {
    private const val CLIENT_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER"

    fun trustManager(input: InputStream): SSLContext {
        val certs = CertificateFactory.getInstance("X.509").generateCertificates(input)
        // A stream that yields no certificates fails here with IllegalArgumentException instead of
        // producing a context that trusts nothing.
        require(certs.isNotEmpty()) { "expected non-empty set of trusted certificates" }

        // Put the certificates into a key store.
        val clientPassword = CLIENT_KEYSTORE_PASSWORD.toCharArray()
        val keyStore = createEmptyKeyStore(clientPassword)
        var index = 0
        for (cert in certs) {
            // Each alias is the certificate's position ("0", "1" and so on), so every entry is
            // unique.
            val certificateAlias = Integer.toString(index)
            keyStore.setCertificateEntry(certificateAlias, cert)
            index++
        }

        // Wrap it up in an SSL context.
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The store holds only certificate entries, so these key managers offer no client key.
        keyManagerFactory.init(keyStore, clientPassword)
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val trustManagers = trustManagerFactory.trustManagers
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, trustManagers, null)
        return sslContext
    }

    private fun createEmptyKeyStore(password: CharArray): KeyStore {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with a null stream initializes an empty store; a KeyStore cannot be used until
        // it has been loaded.
        keyStore.load(null, password)
        return keyStore
    }

    fun unsafeTrustManager(): SSLContext {
        val sslContext: SSLContext = SSLContext.getInstance("TLS")
        // Null managers make the context fall back to the installed default key and trust
        // managers.
        sslContext.init(null, null, SecureRandom())
        return sslContext
    }
}
