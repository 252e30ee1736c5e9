/*
 * Stand-in for the app's four servers, which can't be had here: ping.service.example (activation
 * records and server commands, RemoteApiService), ping.packagesync.example (package lists, system
 * apps and system app metrics, PackageSyncApiService), api.versionsync.example (latest versions,
 * PackageSyncApiService.getVersionInfo) and packagesearch.example (the Android version catalog of
 * AndroidVersionCatalog). Tests start it in their own JVM; it serves TLS on 127.0.0.1:443, where
 * the JVM's hosts file sends those names, with the key pair the build makes with keytool.
 *
 * It keeps what the app uploads in memory and answers the paths the app calls from it: GET
 * /items/<collection> with filter[<field>][_eq]=<value> queries lists the matching records, POST
 * creates a record (with a new id), PATCH /items/<collection>/<id> changes one. What no upload
 * fills (a package's latest versions, the version catalog, the command queued for a device) a test
 * sets through put, publish and queueCommand. A host taken down answers 503.
 */
package org.prilelix.packagesearch.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    const val PING = "ping.service.example"
    const val PACKAGE_SYNC = "ping.packagesync.example"
    const val VERSION_SYNC = "api.versionsync.example"
    const val CATALOG = "packagesearch.example"

    private val gson = Gson()
    private val collections = mutableMapOf<String, MutableList<JsonObject>>()
    private val files = mutableMapOf<String, String>()
    private val downHosts = mutableSetOf<String>()
    private var nextId = 1
    private var server: HttpsServer? = null

    /** Starts the server once for this JVM and forgets everything held so far. */
    @Synchronized
    fun start(): StubServer {
        if (server == null) {
            val password = System.getProperty("stub.keystore.password").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("stub.keystore")).use { load(it, password) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
            val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(sslContext)
                createContext("/") { exchange -> exchange.use { handle(it) } }
                start()
            }
        }
        collections.clear()
        files.clear()
        downHosts.clear()
        return this
    }

    /** What the server holds in a host's collection, in the order it was created. */
    @Synchronized
    fun records(host: String, collection: String): List<JsonObject> =
        collections[key(host, collection)].orEmpty().map { it.deepCopy() }

    /** Stores a record that no upload of the app fills, such as a package's latest versions. */
    @Synchronized
    fun put(host: String, collection: String, record: Map<String, Any?>): JsonObject =
        create(host, collection, gson.toJsonTree(record).asJsonObject)

    /** Serves a file, such as the version catalog, at a host's path. */
    @Synchronized
    fun publish(host: String, path: String, body: String) {
        files[host + path] = body
    }

    /** The ping server commands devices: queues a command on the device's activation records. */
    @Synchronized
    fun queueCommand(uuid: String, command: String) {
        collections[key(PING, "devices")].orEmpty()
            .filter { it.get("uuid")?.asString == uuid }
            .forEach { it.addProperty("command", command) }
    }

    @Synchronized
    fun setDown(host: String, down: Boolean) {
        if (down) downHosts.add(host) else downHosts.remove(host)
    }

    private fun key(host: String, collection: String) = "$host/$collection"

    private fun create(host: String, collection: String, body: JsonObject): JsonObject {
        body.addProperty("id", (nextId++).toString())
        collections.getOrPut(key(host, collection)) { mutableListOf() }.add(body)
        return body
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(":")
        val path = exchange.requestURI.path
        val segments = path.trim('/').split("/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

        if (host in downHosts) return respond(exchange, 503, "{}")
        files[host + path]?.let { return respond(exchange, 200, it) }
        if (segments.size !in 2..3 || segments[0] != "items") return respond(exchange, 404, "{}")

        val records = collections.getOrPut(key(host, segments[1])) { mutableListOf() }
        val record = segments.getOrNull(2)?.let { id -> records.firstOrNull { it.get("id").asString == id } }
        when {
            exchange.requestMethod == "GET" && segments.size == 2 -> {
                val filters = filters(exchange.requestURI.rawQuery)
                val matching = records.filter { candidate ->
                    filters.all { (field, value) ->
                        val element = candidate.get(field)
                        element != null && !element.isJsonNull && element.asString == value
                    }
                }
                respond(exchange, 200, gson.toJson(mapOf("data" to matching)))
            }
            exchange.requestMethod == "POST" && segments.size == 2 -> {
                val created = create(host, segments[1], gson.fromJson(body, JsonObject::class.java))
                respond(exchange, 200, gson.toJson(mapOf("data" to created)))
            }
            exchange.requestMethod == "PATCH" && record != null -> {
                gson.fromJson(body, JsonObject::class.java).entrySet()
                    .filter { it.key != "id" }
                    .forEach { (field, value) -> record.add(field, value) }
                respond(exchange, 200, gson.toJson(mapOf("data" to record)))
            }
            else -> respond(exchange, 404, "{}")
        }
    }

    /** filter[field][_eq]=value pairs of a query; other parameters are not filters. */
    private fun filters(rawQuery: String?): List<Pair<String, String>> =
        rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.mapNotNull { parameter ->
            val name = URLDecoder.decode(parameter.substringBefore("="), "UTF-8")
            val value = URLDecoder.decode(parameter.substringAfter("=", ""), "UTF-8")
            Regex("""filter\[(.+)]\[_eq]""").matchEntire(name)?.let { it.groupValues[1] to value }
        }

    private fun respond(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
