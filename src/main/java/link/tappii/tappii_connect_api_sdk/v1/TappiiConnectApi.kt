/*
 * Wraps the versioned HTTP JSON API using a bearer token. Each public call builds a URL, sends it
 * through get or post, and turns the parsed array of maps into Tag, Touch or TagReadHistory
 * objects. get and post share the timeouts, headers and read loop. On I/O errors, including HTTP
 * error statuses, they return an empty array, so callers see no data rather than an exception. The
 * read methods also catch parse and cast errors, printing them and returning null or whatever they
 * had collected; the make and remove methods have no such catch.
 */
package link.tappii.tappii_connect_api_sdk.v1

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import link.tappii.tappii_connect_api_sdk.Json

class TappiiConnectApi(private val accessToken: String) {

    private companion object {
        /**
         * Read once when the class is initialised, so setting the tappii.endpoint system property
         * afterwards has no effect.
         */
        private val endpoint = System.getProperty("tappii.endpoint", "https://tappii.link")
        private const val version = "v1"
    }

    /**
     * Both timeouts are in milliseconds and apply to every get and post.
     */
    private val connectTimeout = 5000
    private val readTimeout = 5000

    /**
     * Returns a Touch only when the response holds exactly one object; zero or several objects, or
     * any error, give null.
     */
    fun getTouchInfo(code: String): Touch? {
        val url = "${endpoint}/${version}/touch/${code}/info"
        var touch: Touch? = null
        try {
            val json = get(url)
            if (json.size == 1) {
                val data = json[0]
                val tagId = data["tag_id"].toString()
                val friendId = data["friend_id"].toString()
                // The time is parsed in the JVM default time zone; a missing field becomes the
                // string "null", which fails to parse and is caught below, giving null.
                val accessedAt: Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(data["accessed_at"].toString())
                touch = Touch(tagId, friendId, accessedAt)
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return touch
    }

    /**
     * Flattens the "tags" arrays of every response object into one array; tags from this list
     * carry no detail map.
     */
    fun getTags(): Array<Tag> {
        val url = "${endpoint}/${version}/tag"
        val tags = ArrayList<Tag>()
        try {
            val json = get(url)
            json.forEach {
                val data = it["tags"] as Array<*>
                data.forEach { value ->
                    val tag = value as Map<*, *>
                    // A missing or non-numeric issuance_limit throws here, and the catch then ends
                    // the whole loop, returning only the tags added before it.
                    tags.add(
                        Tag(
                            tag["id"].toString(),
                            tag["redirect_url"].toString(),
                            Tag.Type.fromString(tag["type"].toString()),
                            tag["name"].toString(),
                            tag["description"]?.toString(),
                            tag["issuance_limit"].toString().toInt(),
                            Tag.Motion.fromString(tag["motion"].toString())
                        )
                    )
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
        // Empty when the request failed, so callers cannot tell an error apart from having no
        // tags.
        return tags.toTypedArray()
    }

    fun getTagInfo(id: String): Tag? {
        val url = "${endpoint}/${version}/tag/${id}/info"
        var tag: Tag? = null
        try {
            val json = get(url)
            if (json.size == 1) {
                val data = json[0]
                // A missing or JSON-null detail becomes the string "null" and yields an empty map,
                // so a Tag returned from here always has a non-null detail.
                val detail: Map<String, String> =
                    if (data["detail"].toString() == "null") mapOf()
                    else data["detail"] as Map<String, String>
                tag = Tag(
                    data["id"].toString(),
                    data["redirect_url"].toString(),
                    Tag.Type.fromString(data["type"].toString()),
                    data["name"].toString(),
                    data["description"]?.toString(),
                    data["issuance_limit"].toString().toInt(),
                    Tag.Motion.fromString(data["motion"].toString()),
                    detail
                )
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return tag
    }

    /**
     * Picks the path from bounds given as epoch milliseconds: both give .../histories/start/end,
     * startAt alone gives .../histories/start, and endAt alone is ignored, giving the unbounded
     * path.
     */
    fun getTagReadHistories(id: String, startAt: Date? = null, endAt: Date? = null): Array<TagReadHistory> {
        val histories = ArrayList<TagReadHistory>()
        val url = if (startAt != null && endAt != null) "${endpoint}/${version}/tag/${id}/read/histories/${startAt.time}/${endAt.time}"
                  else if (startAt != null) "${endpoint}/${version}/tag/${id}/read/histories/${startAt.time}"
                  else "${endpoint}/${version}/tag/${id}/read/histories"
        try {
            val json = get(url)
            json.forEach {
                // Each response object must hold a "histories" array; a wrong type throws and is
                // caught, returning whatever was collected so far.
                val data = it["histories"] as Array<*>
                data.forEach {
                    val history = it as Map<*, *>
                    val tagId = history["tag_id"].toString()
                    val friendId = history["friend_id"].toString()
                    val accessedAt: Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(history["accessed_at"].toString())
                    histories.add(TagReadHistory(tagId, friendId, accessedAt))
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return histories.toTypedArray()
    }

    /**
     * Sends type NFC and motion NONE. The response must hold exactly one object, or null is
     * returned; the Tag copies the arguments and takes only id and redirect_url from that object.
     */
    @Throws(IOException::class)
    fun makeNoneTag(name: String, description: String = "", issuanceLimit: Int = 0): Tag? {
        val url = "${endpoint}/${version}/tag"
        val body = Json.stringify(
            mapOf(
                "type" to Tag.Type.NFC,
                "name" to name,
                "description" to description,
                "motion" to Tag.Motion.NONE,
                "issuance_limit" to issuanceLimit
            )
        )
        var tag: Tag? = null
        val json = post(url, body)
        if (json.size == 1) {
            val data = json[0]
            tag = Tag(
                data["id"].toString(),
                data["redirect_url"].toString(),
                Tag.Type.NFC,
                name,
                description,
                issuanceLimit,
                Tag.Motion.NONE
            )
        }
        return tag
    }

    /**
     * Works like makeNoneTag but with motion REDIRECT; the Tag's detail map mirrors the
     * redirect_url and external that were sent, with external as "true" or "false".
     */
    @Throws(IOException::class)
    fun makeRedirectTag(
        name: String,
        redirectUrl: String,
        external: Boolean = false,
        description: String = "",
        issuanceLimit: Int = 0
    ): Tag? {
        val url = "${endpoint}/${version}/tag"
        val body = Json.stringify(
            mapOf(
                "type" to Tag.Type.NFC,
                "name" to name,
                "description" to description,
                "motion" to Tag.Motion.REDIRECT,
                "issuance_limit" to issuanceLimit,
                "redirect_url" to redirectUrl,
                "external" to external
            )
        )
        var tag: Tag? = null
        val json = post(url, body)
        if (json.size == 1) {
            val data = json[0]
            tag = Tag(
                data["id"].toString(),
                data["redirect_url"].toString(),
                Tag.Type.NFC,
                name,
                description,
                issuanceLimit,
                Tag.Motion.REDIRECT, mapOf(
                    "redirect_url" to redirectUrl,
                    "external" to external.toString()
                )
            )
        }
        return tag
    }

    /**
     * Posts an empty body to the delete path for the given id.
     */
    @Throws(IOException::class)
    fun removeTag(id: String): Boolean {
        val url = "${endpoint}/${version}/tag/${id}/delete"
        val json = post(url, "")
        // True only when the first returned object is empty; a failed request gives an empty array
        // and false.
        return json.isNotEmpty() && json[0].isEmpty()
    }

    /**
     * Issues an authenticated GET and parses the body as an array of JSON objects.
     */
    @Throws(IOException::class)
    private fun get(url: String): Array<Map<String, Any>> {

        val connection = URL(url).openConnection() as HttpURLConnection

        connection.connectTimeout = connectTimeout
        connection.readTimeout = readTimeout

        // GET指定
        connection.requestMethod = "GET"

        // ヘッダーの設定
        connection.setRequestProperty("Authorization", "Bearer ${accessToken}")
        connection.setRequestProperty("Content-Type", "application/json")

        var inputStream: InputStream? = null
        val json: String
        try {
            connection.connect()
            // HttpURLConnection throws IOException here for HTTP error statuses, so such responses
            // become an empty array.
            inputStream = connection.inputStream

            // The buffer is at least one byte even when available() reports 0; the loop reads
            // until end of stream, so the buffer size only affects chunking.
            val bytes = ByteArray(inputStream.available() + 1)
            val baos = ByteArrayOutputStream()
            while (true) {
                val length = inputStream.read(bytes)
                if (length == -1) break
                baos.write(bytes, 0, length)
            }
            json = String(baos.toByteArray(), Charsets.UTF_8)
        } catch (e: IOException) {
            // The finally block still closes the stream before this empty result is returned.
            return arrayOf()
        } finally {
            inputStream?.close()
        }

        return Json.parse(json)
    }

    /**
     * Follows the same flow as get, but writes the body's toString before reading the response.
     */
    @Throws(IOException::class)
    private fun post(url: String, body: Any): Array<Map<String, Any>> {

        val stringBody = body.toString()

        val connection = URL(url).openConnection() as HttpURLConnection

        connection.connectTimeout = connectTimeout
        connection.readTimeout = readTimeout

        // POST指定
        connection.requestMethod = "POST"

        // レスポンスの受信を許可する
        connection.doInput = true

        // リクエストのbodyの送信を許可する
        connection.doOutput = true

        // ヘッダーの設定
        connection.setRequestProperty("Authorization", "Bearer ${accessToken}")
        connection.setRequestProperty("Content-Type", "application/json")

        var inputStream: InputStream? = null
        val json: String
        try {
            connection.connect()

            // リクエストのbodyにデータを書き込み
            val os = connection.outputStream
            // Kotlin's String.toByteArray encodes as UTF-8 by default, matching how the response
            // is decoded.
            os.write(stringBody.toByteArray())

            // レスポンス取得
            inputStream = connection.inputStream

            val bytes = ByteArray(inputStream.available() + 1)
            val baos = ByteArrayOutputStream()
            while (true) {
                val length = inputStream.read(bytes)
                if (length == -1) break
                baos.write(bytes, 0, length)
            }
            json = String(baos.toByteArray(), Charsets.UTF_8)
        } catch (e: IOException) {
            return arrayOf()
        } finally {
            inputStream?.close()
        }

        return Json.parse(json)
    }
}
