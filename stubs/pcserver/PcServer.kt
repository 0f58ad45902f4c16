// Stand-in for the PC server that the app pairs with. The real server cannot be had here; this
// small replacement serves the app's protocol for real on the JDK's HTTP server, for the tests and
// for trying the app by hand.
package pcserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** An APK the server offers, with its version. */
class OfferedApk(val file: File, val versionCode: Long, val versionName: String)

class PcServer(
    port: Int,
    val outbox: File,
    val inbox: File,
    private val adminCode: String,
    private val update: OfferedApk? = null,
    private val appCenter: OfferedApk? = null,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val issuedCodes = ConcurrentHashMap.newKeySet<String>()
    private val usedCodes = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val jobIds = ConcurrentHashMap<String, String>()
    private val doneJobs = ConcurrentHashMap.newKeySet<String>()
    private val snapshots = ConcurrentHashMap<String, JSONArray>()

    /** One line per request, as printed. */
    val requests = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val status = try {
                handle(exchange)
            } catch (e: HttpError) {
                send(exchange, e.status, JSONObject().put("error", e.message))
            } catch (e: Exception) {
                send(exchange, 400, JSONObject().put("error", "Ungültige Anfrage: ${e.message}"))
            }
            val line = "${exchange.requestMethod} ${exchange.requestURI.path} -> $status"
            requests += line
            println(line)
            exchange.close()
        }
    }

    fun start(): PcServer = apply { server.start() }

    fun stop() = server.stop(0)

    private class HttpError(val status: Int, message: String) : RuntimeException(message)

    private fun handle(exchange: HttpExchange): Int {
        val path = exchange.requestURI.path
        when (path) {
            "/app_update_check.php" -> return send(exchange, 200, versionOf(appCenter))
            "/app_download_latest.php" -> return sendFile(exchange, appCenter?.file ?: throw HttpError(404, "Kein App-Center-APK vorhanden"))
            "/api/device/pairing/start" -> {
                val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
                issuedCodes += code
                return send(exchange, 200, JSONObject().put("code", code))
            }
            "/api/device/pairing/claim" -> return claim(exchange, readJson(exchange))
        }
        val deviceId = authenticate(exchange)
        val jobDownload = Regex("/api/device/jobs/([^/]+)/download").matchEntire(path)
        if (jobDownload != null) {
            val id = jobDownload.groupValues[1]
            val relative = jobIds.entries.firstOrNull { it.value == id }?.key?.takeIf { id !in doneJobs }
            val file = relative?.let { File(outbox, it) }?.takeIf { it.isFile } ?: throw HttpError(404, "Auftrag nicht gefunden")
            return sendFile(exchange, file)
        }
        return when (path) {
            "/api/device/heartbeat" -> {
                readJson(exchange)
                send(exchange, 200, JSONObject().put("ok", true).put("snapshotRequested", !snapshots.containsKey(deviceId)))
            }
            "/api/device/jobs" -> {
                readJson(exchange)
                send(exchange, 200, JSONObject().put("jobs", JSONArray(outboxJobs())))
            }
            "/api/device/jobs/done" -> {
                doneJobs += readJson(exchange).getString("id")
                send(exchange, 200, JSONObject().put("ok", true))
            }
            "/api/device/upload" -> upload(exchange)
            "/api/device/files/snapshot" -> {
                val entries = readJson(exchange).getJSONArray("entries")
                snapshots[deviceId] = entries
                send(exchange, 200, JSONObject().put("ok", true).put("count", entries.length()))
            }
            "/api/device/app/latest" -> {
                readJson(exchange)
                send(exchange, 200, versionOf(update))
            }
            "/api/device/app/download" -> sendFile(exchange, update?.file ?: throw HttpError(404, "Kein Update-APK vorhanden"))
            else -> throw HttpError(404, "Unbekannte Adresse: $path")
        }
    }

    /** The file list a device sent last, or null while it has sent none. */
    fun snapshotOf(deviceId: String): JSONArray? = snapshots[deviceId]

    private fun claim(exchange: HttpExchange, body: JSONObject): Int {
        val code = body.optString("code").trim()
        val known = issuedCodes.remove(code) || (code == adminCode && adminCode.isNotEmpty())
        if (!known || !usedCodes.add(code)) throw HttpError(404, "Pairing-Code ist ungültig oder wurde schon benutzt")
        val deviceId = "device-" + UUID.randomUUID().toString().take(8)
        val token = UUID.randomUUID().toString()
        tokens[token] = deviceId
        return send(exchange, 200, JSONObject().put("deviceId", deviceId).put("deviceToken", token))
    }

    private fun authenticate(exchange: HttpExchange): String {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        return tokens[header.removePrefix("Bearer ").trim()] ?: throw HttpError(401, "Gerät ist nicht gekoppelt")
    }

    /** One job per folder and per file under the outbox, folders first, without the acknowledged. */
    private fun outboxJobs(): List<JSONObject> {
        val all = outbox.walkTopDown().filter { it != outbox }.toList()
        return (all.filter { it.isDirectory } + all.filter { it.isFile }).map { file ->
            val relative = file.relativeTo(outbox).invariantSeparatorsPath
            val id = jobIds.computeIfAbsent(relative) { UUID.randomUUID().toString().take(12) }
            JSONObject()
                .put("id", id)
                .put("kind", if (file.isDirectory) "folder" else "file")
                .put("source_filename", file.name)
                .put("target_folder", file.parentFile.relativeTo(outbox).invariantSeparatorsPath)
                .put("file_size", if (file.isFile) file.length() else 0L)
                .put("sha256", if (file.isFile) sha256(file.readBytes()) else "")
        }.filter { it.getString("id") !in doneJobs }
    }

    private fun upload(exchange: HttpExchange): Int {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) throw HttpError(400, "Multipart-Grenze fehlt")
        val body = exchange.requestBody.readBytes()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            if (headerEnd < 0) break
            val next = indexOf(body, "\r\n".toByteArray() + delimiter, headerEnd)
            if (next < 0) break
            val headers = String(body, headerStart, headerEnd - headerStart, Charsets.UTF_8)
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (filename != null && headers.contains("name=\"file\"")) {
                val target = freeName(File(filename).name.ifBlank { "upload.bin" })
                target.writeBytes(body.copyOfRange(headerEnd + 4, next))
                return send(exchange, 200, JSONObject().put("stored_filename", target.name))
            }
            start = next + 2
        }
        throw HttpError(400, "Keine Datei im Upload")
    }

    private fun freeName(name: String): File {
        inbox.mkdirs()
        var target = File(inbox, name)
        var suffix = 1
        while (target.exists()) {
            target = File(inbox, "${name.substringBeforeLast('.')} ($suffix)" + (if ('.' in name) "." + name.substringAfterLast('.') else ""))
            suffix++
        }
        return target
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun versionOf(apk: OfferedApk?) =
        JSONObject().put("versionCode", apk?.versionCode ?: 0L).put("versionName", apk?.versionName.orEmpty())

    private fun readJson(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject): Int {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        return status
    }

    private fun sendFile(exchange: HttpExchange, file: File): Int {
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
        return 200
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/**
 * port outbox inbox adminCode [updateApk versionCode versionName [appCenterApk versionCode versionName]]
 */
fun main(args: Array<String>) {
    if (args.size < 4) {
        System.err.println("Aufruf: port outbox inbox adminCode [updateApk versionCode versionName [appCenterApk versionCode versionName]]")
        return
    }
    fun apk(at: Int) = if (args.size >= at + 3) OfferedApk(File(args[at]), args[at + 1].toLong(), args[at + 2]) else null
    val server = PcServer(args[0].toInt(), File(args[1]), File(args[2]), args[3], apk(4), apk(7)).start()
    println("PC-Server-Stand-in läuft auf ${server.url}")
}
