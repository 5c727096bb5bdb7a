// Stands in for the company backend that the app posts cards to (ApiConfig.SEND_CARD_PATH): it
// takes BackendClient's multipart form, checks the shared secret, stores each card with its photos
// and voice note, and "delivers" the follow-up by writing the email (.eml) and WhatsApp message it
// would send to an outbox folder, answering per channel the way BackendClient.parseResult reads it.
// JDK only (com.sun.net.httpserver); listens on the loopback interface only.
package com.mireRia.backend

import com.mireRia.network.ApiConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The backend replacement. [port] 0 picks a free port; read the bound one from [port] after
 * [start]. Cards go to `<dataDir>/cards/<id>/`, delivered messages to `<dataDir>/outbox/`.
 */
class BackendServer(port: Int, val dataDir: File, private val secret: String) {

    private val requestedPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port once started, else the requested one. */
    val port: Int get() = server?.address?.port ?: requestedPort

    /** The URL to put in the app's Settings (backendUrl). */
    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port${ApiConfig.SEND_CARD_PATH}"

    fun start() {
        check(server == null) { "Already started" }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { ex ->
                try {
                    handle(ex)
                } finally {
                    ex.close()
                }
            }
            setExecutor(pool)
            start()
        }
        executor = pool
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** One form part; [filename] is null for plain fields. */
    class Part(val name: String, val filename: String?, val data: ByteArray) {
        val text: String get() = String(data, Charsets.UTF_8)
    }

    private fun handle(ex: HttpExchange) {
        val note = StringBuilder()
        val (code, body) = try {
            answer(ex, note)
        } catch (e: Exception) {
            500 to error(e.message ?: e.javaClass.simpleName)
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
        println("${Instant.now()} ${ex.requestMethod} ${ex.requestURI.path}$note -> $code $body")
    }

    private fun answer(ex: HttpExchange, note: StringBuilder): Pair<Int, String> {
        if (ex.requestURI.path.trimEnd('/') != ApiConfig.SEND_CARD_PATH.trimEnd('/')) return 404 to error("Not found")
        if (ex.requestMethod != "POST") return 405 to error("Use POST")
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=(\"?)([^\";]+)\\1").find(type)?.groupValues?.get(2)
        if (!type.startsWith("multipart/form-data", ignoreCase = true) || boundary == null) {
            return 400 to error("Expected multipart/form-data")
        }
        val parts = parseMultipart(ex.requestBody.readBytes(), boundary)
        val fields = LinkedHashMap<String, String>()
        parts.filter { it.filename == null }.forEach { fields[it.name] = it.text }

        val given = (fields["secret"] ?: "").toByteArray()
        if (!MessageDigest.isEqual(given, secret.toByteArray())) return 401 to error("Invalid shared secret")
        val id = fields["id"].orEmpty().trim()
        if (id.isEmpty()) return 400 to error("Missing id")
        if (!id.matches(Regex("[A-Za-z0-9._-]+")) || id.startsWith(".")) return 400 to error("Invalid id")
        note.append(" id=$id syncOnly=${fields["syncOnly"].orEmpty()} channels=${fields["channels"].orEmpty()}")

        storeCard(id, fields, parts.filter { it.filename != null })
        if (fields["syncOnly"] == "1") return 200 to json(mapOf("status" to "ok", "message" to "Stored"))

        val channels = fields["channels"].orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val out = LinkedHashMap<String, Any>()
        val failures = mutableListOf<String>()
        for (channel in channels.distinct()) {
            val failure = when (channel) {
                "email" -> deliverEmail(id, fields)
                "whatsapp" -> deliverWhatsapp(id, fields)
                else -> "Unknown channel"
            }
            if (failure == null) {
                out[channel] = "sent"
            } else {
                out[channel] = mapOf("status" to "failed", "message" to failure)
                failures += "$channel: $failure"
            }
        }
        val result = LinkedHashMap<String, Any>()
        result["status"] = if (failures.isEmpty()) "ok" else "partial"
        result["message"] = when {
            channels.isEmpty() -> "Stored, no channel requested"
            failures.isEmpty() -> "Sent"
            else -> failures.joinToString("; ")
        }
        result.putAll(out)
        return 200 to json(result)
    }

    /** Replaces `<data>/cards/<id>/` with the card's fields (card.json) and files. */
    private fun storeCard(id: String, fields: Map<String, String>, files: List<Part>) {
        val dir = File(dataDir, "cards/$id")
        dir.deleteRecursively()
        dir.mkdirs()
        val stored = mutableListOf<String>()
        val counts = HashMap<String, Int>()
        for (part in files) {
            val n = counts.merge(part.name, 1) { a, b -> a + b }!!
            val given = File(part.filename!!).name.replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.')
            var name = given.ifBlank { "${part.name}_$n.bin" }
            if (name == "card.json" || name in stored) name = "${part.name}_${n}_$name"
            File(dir, name).writeBytes(part.data)
            stored += name
        }
        val record = LinkedHashMap<String, Any>()
        fields.filterKeys { it != "secret" }.forEach { (k, v) -> record[k] = v }
        record["receivedAt"] = Instant.now().toString()
        record["files"] = stored
        File(dir, "card.json").writeText(json(record) + "\n")
    }

    /** Writes the email it would deliver; returns the failure, null when sent. */
    private fun deliverEmail(id: String, f: Map<String, String>): String? {
        val to = f["email"].orEmpty().trim()
        if (to.isEmpty()) return "No email address"
        if (f["consentEmail"] != "1") return "No consent for email"
        val eml = buildString {
            append("To: ${oneLine(to)}\r\n")
            append("From: ${header(f["senderName"].orEmpty())}\r\n")
            append("Subject: ${header(f["emailSubject"].orEmpty())}\r\n")
            append("Date: ${java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now())}\r\n")
            append("MIME-Version: 1.0\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n")
            append(f["emailMessage"].orEmpty())
        }
        File(dataDir, "outbox").apply { mkdirs() }.resolve("$id-email.eml").writeText(eml)
        return null
    }

    /** Writes the WhatsApp message it would deliver; returns the failure, null when sent. */
    private fun deliverWhatsapp(id: String, f: Map<String, String>): String? {
        val digits = f["phone"].orEmpty().filter { it.isDigit() }
        if (digits.isEmpty()) return "No phone number"
        if (f["consentWhatsapp"] != "1") return "No consent for WhatsApp"
        val text = "To: $digits\n\n${f["whatsappMessage"].orEmpty()}\n"
        File(dataDir, "outbox").apply { mkdirs() }.resolve("$id-whatsapp.txt").writeText(text)
        return null
    }

    private fun oneLine(s: String) = s.replace(Regex("[\r\n]+"), " ")

    /** A header value; non-ASCII text as an RFC 2047 encoded word. */
    private fun header(s: String): String {
        val v = oneLine(s)
        return if (v.all { it.code in 32..126 }) v
        else "=?UTF-8?B?" + Base64.getEncoder().encodeToString(v.toByteArray(Charsets.UTF_8)) + "?="
    }

    private fun error(message: String) = json(mapOf("status" to "error", "message" to message))

    companion object {
        const val DEFAULT_PORT = 8787

        /** Splits a multipart/form-data [body] on [boundary]; part bodies are kept byte for byte. */
        fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
            val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
            val parts = mutableListOf<Part>()
            var pos = indexOf(body, delimiter, 0)
            while (pos >= 0) {
                var start = pos + delimiter.size
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                while (start < body.size && body[start] != '\n'.code.toByte()) start++   // rest of the delimiter line
                start++
                val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start).takeIf { it >= 0 } ?: break
                val next = indexOf(body, "\r\n".toByteArray() + delimiter, headerEnd + 4).takeIf { it >= 0 } ?: break
                val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
                val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
                val name = param(disposition, "name")
                if (name != null) parts += Part(name, param(disposition, "filename"), body.copyOfRange(headerEnd + 4, next))
                pos = next + 2
            }
            return parts
        }

        private fun param(header: String, key: String): String? =
            Regex("(?:^|;)\\s*$key=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]*))", RegexOption.IGNORE_CASE).find(header)
                ?.let { m -> m.groups[1]?.value?.replace(Regex("\\\\(.)"), "$1") ?: m.groupValues[2] }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
                return i
            }
            return -1
        }

        /** Minimal JSON writer for strings, numbers, booleans, lists and maps. */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> buildString {
                append('"')
                for (c in value) when {
                    c == '"' -> append("\\\"")
                    c == '\\' -> append("\\\\")
                    c == '\n' -> append("\\n")
                    c == '\r' -> append("\\r")
                    c == '\t' -> append("\\t")
                    c < ' ' -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
                append('"')
            }
            is Number, is Boolean -> value.toString()
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
            is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
            else -> json(value.toString())
        }
    }
}

/**
 * Starts the backend until the process is stopped. Each setting comes from the argument at its
 * position, else the system property, else the default: port (`backend.port`, 8787), data folder
 * (`backend.data`, ./backend-data), shared secret (`backend.secret`, the app's ApiConfig.SHARED_SECRET).
 * Blank values count as absent.
 */
fun main(args: Array<String>) {
    fun setting(i: Int, key: String) = args.getOrNull(i)?.takeIf { it.isNotBlank() }
        ?: System.getProperty(key)?.takeIf { it.isNotBlank() }
    val server = BackendServer(
        port = setting(0, "backend.port")?.toInt() ?: BackendServer.DEFAULT_PORT,
        dataDir = File(setting(1, "backend.data") ?: "backend-data").absoluteFile,
        secret = setting(2, "backend.secret") ?: ApiConfig.SHARED_SECRET,
    )
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Backend listening on ${server.url} (data: ${server.dataDir})")
    Thread.currentThread().join()
}
