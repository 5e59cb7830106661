/*
 * Builds an Akka HTTP HTTPS connection context from a password-protected keystore, read from a
 * file path or a classpath resource. Both public methods open a stream and pass it to one private
 * builder, which loads and closes it and then feeds the keystore to a TLS SSLContext.
 */
package com.daldatix.utils.common.http.client

import java.io.{FileInputStream, InputStream}
import java.security.{KeyStore, SecureRandom}

import akka.http.scaladsl.{ConnectionContext, HttpsConnectionContext}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

object ConnectionContextBuilder {
  def httpsContextFromFile(password: String, keystorePath: String): HttpsConnectionContext = {
    // A missing file throws FileNotFoundException here, before the null check in httpsContext.
    val keystoreStream = new FileInputStream(keystorePath)

    httpsContext(password, keystoreStream)
  }

  def httpsContextFromResource(password: String, keystoreResourcePath: String): HttpsConnectionContext = {
    // A missing resource yields null rather than throwing, which the require in httpsContext
    // rejects.
    val keystoreStream = getClass.getClassLoader.getResourceAsStream(keystoreResourcePath)

    httpsContext(password, keystoreStream)
  }

  private def httpsContext(password: String, keystoreStream: InputStream): HttpsConnectionContext = {
    val keystore = KeyStore.getInstance(KeyStore.getDefaultType)

    require(keystoreStream != null, "Keystore required!")

    try {
      keystore.load(keystoreStream, password.toCharArray)
    } finally {
      // Closes the stream even when load fails, such as on a wrong password.
      keystoreStream.close()
    }

    val keyManagerFactory: KeyManagerFactory = KeyManagerFactory.getInstance("SunX509")

    // The store password also unlocks the private keys, so key entries must share it.
    keyManagerFactory.init(keystore, password.toCharArray)

    // The same keystore also serves as the trust store
    val trustManagerFactory: TrustManagerFactory = TrustManagerFactory.getInstance("SunX509")

    trustManagerFactory.init(keystore)

    val context: SSLContext = SSLContext.getInstance("TLS")

    context.init(keyManagerFactory.getKeyManagers, trustManagerFactory.getTrustManagers, new SecureRandom)

    ConnectionContext.https(context)
  }
}
