// Stand-in for the maker's backend (its upload gateway and build-report API, which can't be had):
// a small HTTP server on 127.0.0.1 that takes what EllarixHttpClient sends, keeps it, and answers
// as the client and BuildReportTask expect.
package io.ellarix.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPInputStream

/**
 * The backend stand-in. [start] binds 127.0.0.1 on [requestedPort] (0 picks a free one, see [port]);
 * every request must carry `Authorization: Bearer <apiKey>`. Received files are kept under
 * [storageDir] and listed in [received]; each request is printed to [log].
 */
class StandInServer(
    private val apiKey: String,
    private val storageDir: File,
    private val requestedPort: Int = 0,
    private val log: PrintStream = System.out,
) {
    /** One accepted upload: [kind] is `mapping` or `dsym`, [fields] its text fields, [file] the kept file as received. */
    data class Received(val kind: String, val fields: Map<String, String>, val file: File)

    private class Part(val name: String, val filename: String?, val content: ByteArray)

    private class Reply(val status: Int, val body: String, val contentType: String = JSON)

    private val receivedUploads = mutableListOf<Received>()
    private var server: HttpServer? = null

    /** What the stand-in accepted so far, oldest first. */
    val received: List<Received> get() = synchronized(receivedUploads) { receivedUploads.toList() }

    /** The bound port, once started. */
    val port: Int get() = checkNotNull(server) { "not started" }.address.port

    /** The address to set as `ellarix { site = ... }`. */
    val url: String get() = "http://127.0.0.1:$port"

    fun start(): StandInServer {
        storageDir.mkdirs()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/api/v1/private/mapping-files") { handle(it, "PUT", ::receiveMapping) }
        http.createContext("/upload/dsym") { handle(it, "POST", ::receiveDsym) }
        http.createContext("/api/v1/build/lint-check") { handle(it, "GET", ::lintCheck) }
        http.start()
        server = http
        log.println("[stand-in] listening on $url, storing in ${storageDir.absolutePath}")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange, method: String, answer: (HttpExchange) -> Reply) {
        exchange.use {
            val reply = try {
                when {
                    exchange.requestMethod != method -> Reply(405, description("Method ${exchange.requestMethod} not allowed"))
                    exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey" ->
                        Reply(401, description("Missing or unknown API key"))
                    else -> answer(exchange)
                }
            } catch (e: Exception) {
                Reply(500, description("Stand-in error: $e"))
            }
            log.println("[stand-in] ${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status} ${reply.body.lineSequence().first()}")
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }
    }

    /** `PUT /api/v1/private/mapping-files`: part `mapping` (gzip of the mapping), fields `version`, `buildId`, `sha1`. */
    private fun receiveMapping(exchange: HttpExchange): Reply {
        val parts = readMultipart(exchange) ?: return Reply(400, description("Expected a multipart/form-data body"))
        val fields = textFields(parts)
        val missing = listOf("version", "buildId", "sha1").filter { fields[it].isNullOrBlank() }
        val mapping = parts.firstOrNull { it.name == "mapping" && it.filename != null }
        if (missing.isNotEmpty()) return Reply(400, description("Missing field(s): ${missing.joinToString()}"))
        if (mapping == null) return Reply(400, description("Missing file part 'mapping'"))
        val buildId = fields.getValue("buildId")
        if (runCatching { UUID.fromString(buildId) }.isFailure) return Reply(400, description("buildId '$buildId' is not a UUID"))
        val text = gunzip(mapping.content) ?: return Reply(400, description("Part 'mapping' is not gzip data"))
        val sha1 = MessageDigest.getInstance("SHA-1").digest(text).joinToString("") { "%02x".format(it) }
        if (!sha1.equals(fields.getValue("sha1"), ignoreCase = true)) {
            return Reply(422, description("sha1 ${fields["sha1"]} does not match the mapping (sha1 $sha1)"))
        }
        keep("mapping", fields, mapping, "${fields["version"]}-$buildId.txt.gz")
        return Reply(200, """{"status":"ok","version":"${fields["version"]}","buildId":"$buildId"}""")
    }

    /** `POST /upload/dsym`: part `dsym` (tar.gz of the .dSYM bundles), field `version`. */
    private fun receiveDsym(exchange: HttpExchange): Reply {
        val parts = readMultipart(exchange) ?: return Reply(400, description("Expected a multipart/form-data body"))
        val fields = textFields(parts)
        val dsym = parts.firstOrNull { it.name == "dsym" && it.filename != null }
            ?: return Reply(400, description("Missing file part 'dsym'"))
        if (fields["version"].isNullOrBlank()) return Reply(400, description("Missing field(s): version"))
        if (gunzip(dsym.content) == null) return Reply(400, description("Part 'dsym' is not gzip data"))
        keep("dsym", fields, dsym, "${fields["version"]}-${received.size}.tar.gz")
        return Reply(200, """{"status":"ok","version":"${fields["version"]}"}""")
    }

    /**
     * `GET /api/v1/build/lint-check?version=`: a plain-text report for what the stand-in holds for
     * that version, `Status: PASS` when a mapping for it was received, `Status: FAIL` otherwise; 404
     * when nothing was received for it.
     */
    private fun lintCheck(exchange: HttpExchange): Reply {
        val version = exchange.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("version=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            ?: return Reply(400, "Missing query parameter 'version'", TEXT)
        val uploads = received.filter { it.fields["version"] == version }
        if (uploads.isEmpty()) return Reply(404, "No data for version $version", TEXT)
        val mappings = uploads.filter { it.kind == "mapping" }
        val report = buildString {
            appendLine("Version: $version")
            appendLine("Status: ${if (mappings.isNotEmpty()) "PASS" else "FAIL"}")
            appendLine("Mapping files: ${mappings.size}")
            mappings.forEach { appendLine("  - buildId ${it.fields["buildId"]}, sha1 ${it.fields["sha1"]}") }
            appendLine("dSYM archives: ${uploads.count { it.kind == "dsym" }}")
            if (mappings.isEmpty()) appendLine("Issue: no mapping file received for this version")
        }
        return Reply(200, report, TEXT)
    }

    private fun keep(kind: String, fields: Map<String, String>, part: Part, name: String) {
        val file = File(storageDir, "$kind-${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}")
        file.writeBytes(part.content)
        synchronized(receivedUploads) { receivedUploads += Received(kind, fields, file) }
        log.println("[stand-in] received $kind ${part.filename} (${part.content.size} bytes) $fields, kept as ${file.name}")
    }

    private fun textFields(parts: List<Part>): Map<String, String> =
        parts.filter { it.filename == null }.associate { it.name to it.content.toString(Charsets.UTF_8) }

    /** Splits a multipart/form-data body into its parts; null when the request is not multipart. */
    private fun readMultipart(exchange: HttpExchange): List<Part>? {
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: return null
        if (!contentType.startsWith("multipart/form-data")) return null
        val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return null }
        val body = exchange.requestBody.readBytes()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var start = indexOf(body, delimiter, 0).takeIf { it >= 0 } ?: return null
        while (true) {
            val headersStart = start + delimiter.size
            // "--" after the delimiter closes the body.
            if (body.size >= headersStart + 2 && body[headersStart] == '-'.code.toByte() && body[headersStart + 1] == '-'.code.toByte()) break
            val next = indexOf(body, "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1), headersStart)
            if (next < 0) return null
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), headersStart)
            if (headerEnd < 0 || headerEnd > next) return null
            val headers = String(body, headersStart, headerEnd - headersStart, Charsets.UTF_8)
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            parts += Part(name, filename, body.copyOfRange(headerEnd + 4, next))
            start = next + 2
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun gunzip(bytes: ByteArray): ByteArray? =
        runCatching { GZIPInputStream(bytes.inputStream()).use { it.readBytes() } }.getOrNull()

    private fun description(message: String) = """{"description":"${message.replace("\"", "'")}"}"""

    private companion object {
        const val JSON = "application/json"
        const val TEXT = "text/plain; charset=utf-8"
    }
}

/**
 * Starts the stand-in from the command line and keeps it running:
 * `<port> <api-key> <storage-dir>` (port 0 picks a free one; the chosen address is printed).
 */
fun main(args: Array<String>) {
    if (args.size != 3) {
        System.err.println("usage: StandInServer <port> <api-key> <storage-dir>")
        kotlin.system.exitProcess(2)
    }
    StandInServer(args[1], File(args[2]), args[0].toInt()).start()
}
