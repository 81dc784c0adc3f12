/*
 * A stand-in for the tag API server, written from this library's calls (TappiiConnectApi and
 * TappiiApi) for its tests and example; it is not the real server. State lives in memory.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import link.tappii.tappii_connect_api_sdk.Json

private class StoredTag(val id: String, val url: String, val issuanceLimit: Int, val fields: Map<String, Any>)

private class Read(val tagId: String, val friendId: String, val accessedAt: Date)

/**
 * Starts the stand-in on this machine's loopback address; port 0 takes a free port, which the
 * returned server's address tells.
 */
fun startTappiiServer(port: Int, accessToken: String): HttpServer {
    val tags = LinkedHashMap<String, StoredTag>()
    val reads = ArrayList<Read>()
    val touches = HashMap<String, Read>()
    var lastId = 0

    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        try {
            val path = exchange.requestURI.path.trim('/').split('/')
            val post = exchange.requestMethod == "POST"
            val tag = tags[path.getOrNull(if (path[0] == "t") 1 else 2)]
            when {
                path[0] == "t" && path.size == 2 -> {
                    if (tag == null) return@createContext send(exchange, 404, error("no such tag"))
                    val query = (exchange.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
                    val friendId = query.firstOrNull { it[0] == "friend_id" }?.getOrNull(1)
                    val read = Read(tag.id, URLDecoder.decode(friendId ?: "", "UTF-8"), Date())
                    val code = UUID.randomUUID().toString()
                    reads.add(read)
                    touches[code] = read
                    if (tag.fields["motion"] == "redirect") {
                        val target = tag.fields["redirect_url"].toString()
                        exchange.responseHeaders.add("Location", target + (if ('?' in target) "&" else "?") + "code=$code")
                        send(exchange, 302, "")
                    } else {
                        send(exchange, 200, "{\"code\": ${quote(code)}}")
                    }
                }
                path[0] != "v1" -> send(exchange, 404, error("not found"))
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken" ->
                    send(exchange, 401, error("invalid access token"))
                post && path.size == 2 && path[1] == "tag" -> {
                    val fields = Json.parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))[0]
                    val issuanceLimit = fields["issuance_limit"].toString().toInt()
                    if (fields["name"]?.toString().isNullOrEmpty()) return@createContext send(exchange, 400, error("name is empty"))
                    if (fields["motion"] == "redirect" && fields["redirect_url"]?.toString().isNullOrEmpty()) {
                        return@createContext send(exchange, 400, error("redirect_url is missing"))
                    }
                    val id = "${++lastId}"
                    val stored = StoredTag(id, "http://${exchange.requestHeaders.getFirst("Host")}/t/$id", issuanceLimit, fields)
                    tags[id] = stored
                    send(exchange, 200, tagJson(stored))
                }
                !post && path.size == 2 && path[1] == "tag" ->
                    send(exchange, 200, "{\"tags\": [${tags.values.joinToString(", ") { tagJson(it) }}]}")
                path.size > 3 && path[1] == "tag" && tag == null -> send(exchange, 404, error("no such tag"))
                !post && path.size == 4 && path[1] == "tag" && path[3] == "info" -> send(exchange, 200, tagJson(tag!!))
                post && path.size == 4 && path[1] == "tag" && path[3] == "delete" -> {
                    tags.remove(tag!!.id)
                    send(exchange, 200, "{}")
                }
                !post && path.size in 5..7 && path[1] == "tag" && path[3] == "read" && path[4] == "histories" -> {
                    val start = path.getOrNull(5)?.toLong() ?: Long.MIN_VALUE
                    val end = path.getOrNull(6)?.toLong() ?: Long.MAX_VALUE
                    val found = reads.filter { it.tagId == tag!!.id && it.accessedAt.time in start..end }
                    send(exchange, 200, "{\"histories\": [${found.joinToString(", ") { readJson(it) }}]}")
                }
                !post && path.size == 4 && path[1] == "touch" && path[3] == "info" -> {
                    val read = touches[path[2]] ?: return@createContext send(exchange, 404, error("no such touch code"))
                    send(exchange, 200, readJson(read))
                }
                else -> send(exchange, 404, error("not found"))
            }
        } catch (e: RuntimeException) {
            send(exchange, 400, error("bad request: $e"))
        }
    }
    server.start()
    return server
}

private fun tagJson(tag: StoredTag): String {
    val detail = if (tag.fields["motion"] == "redirect") {
        "{\"redirect_url\": ${quote(tag.fields["redirect_url"])}, \"external\": ${quote(tag.fields["external"] == "true")}}"
    } else "{}"
    return "{\"id\": ${quote(tag.id)}, \"redirect_url\": ${quote(tag.url)}, \"type\": ${quote(tag.fields["type"])}, " +
        "\"name\": ${quote(tag.fields["name"])}, \"description\": ${quote(tag.fields["description"] ?: "")}, " +
        "\"issuance_limit\": ${tag.issuanceLimit}, \"motion\": ${quote(tag.fields["motion"])}, " +
        "\"detail\": $detail}"
}

private fun readJson(read: Read): String {
    val accessedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(read.accessedAt)
    return "{\"tag_id\": ${quote(read.tagId)}, \"friend_id\": ${quote(read.friendId)}, \"accessed_at\": ${quote(accessedAt)}}"
}

private fun quote(value: Any?): String {
    return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

private fun error(message: String): String {
    return "{\"error\": ${quote(message)}}"
}

private fun send(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val server = startTappiiServer(args[0].toInt(), args[1])
    println("Stand-in tag API server on http://localhost:${server.address.port}")
}
