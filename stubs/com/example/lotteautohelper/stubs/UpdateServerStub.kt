package com.example.lotteautohelper.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the update server app-updates.example, which can't be had here. It serves the
 * version.json file it is given over HTTPS on this machine (127.0.0.1:443), and 404 for any other
 * path or while that file is missing. Its key pair is made by prepare-build.sh; the test JVM maps the host name to 127.0.0.1
 * (jdk.net.hosts.file) and trusts the certificate (javax.net.ssl.trustStore), so the app's URLs stay.
 */
class UpdateServerStub(
    private val versionJson: File,
    keyStoreFile: File = File("target/update-server.p12")
) : AutoCloseable {

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }
            .keyManagers
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { exchange ->
            val file = versionJson.takeIf { exchange.requestURI.path == "/version.json" && it.isFile }
            val body = file?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
