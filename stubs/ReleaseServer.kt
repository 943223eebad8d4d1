// Заглушка релизов GitHub: HTTP-сервер на loopback отдаёт файлы из root по имени; https-запросы тестов идут сюда.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.nio.file.Files

object ReleaseServer {
    val root: File = Files.createTempDirectory("releases").toFile()

    // Пока тест держит монитор ReleaseServer, ответ ждёт.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(ReleaseServer) {
                // Only the last path segment picks the file, so the release tag in the URL is
                // ignored, unlike GitHub, which serves files per tag.
                val file = File(root, exchange.requestURI.path.substringAfterLast('/'))
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { Files.copy(file.toPath(), it) }
                } else exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }

    init {
        URL.setURLStreamHandlerFactory {
            if (it != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) =
                    URL("http", server.address.hostString, server.address.port, url.file).openConnection()
            }
        }
    }
}
