/*
 * Declares a contract for reading, writing, conditionally replacing and clearing string values by
 * name. read, write and replace list the checked java.security and javax.crypto exceptions
 * (keystore, certificate, key, padding and cipher block failures) in @Throws, so Java callers must
 * handle them. clear lists none.
 */
package com.lansaza.android

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface AccountVault {
    /**
     * read returns a nullable String, so a name with no stored value can be reported as null,
     * apart from the listed exceptions.
     */
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun read(name: String): String?

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun write(name: String, value: String)

    /**
     * replace takes the value the caller expects to be stored and a nullable new value, and
     * reports the outcome as a Boolean; how a match is decided is left to implementations.
     */
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun replace(name: String, expected: String, value: String?): Boolean

    fun clear(name: String)
}
