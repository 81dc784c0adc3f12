/*
 * Fetches tags from a remote HTTP API and turns them into Tag objects. getTags builds the URL, get
 * sends an authenticated GET and passes the UTF-8 body to Json.parse, and getTags then reads each
 * parsed map's "tags" array. Any failure is printed and swallowed, so callers get only the tags
 * built before it.
 */
package link.tappii.tappii_connect_api_sdk.v1

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import link.tappii.tappii_connect_api_sdk.Json

class TappiiApi(private val accessToken: String) {
    /**
     * Timeouts are in milliseconds and apply to each connection get opens.
     */
    private val connectTimeout = 5000
    private val readTimeout = 5000

    private companion object {
        /**
         * The system property overrides the default host, so it must be set before TappiiApi is
         * first used.
         */
        private val endpoint = System.getProperty("tappii.endpoint", "https://sdk-host.example")
        private const val version = "v1"
    }

    fun getTags() : Array<Tag> {
        val url = "$endpoint/$version/tag"
        val tags = arrayListOf<Tag>()
        try {
            get(url).forEach { response ->
                (response["tags"] as Array<Any>).forEach { tagMap ->
                    val tag = tagMap as Map<String, Any>
                    tags.add(
                        Tag(
                            tag["id"].toString(),
                            tag["redirect_url"].toString(),
                            Tag.Type.fromString(tag["type"].toString()),
                            tag["name"].toString(),
                            tag["description"]?.toString(),
                            tag["issuance_limit"].toString().toInt(),
                            Tag.Motion.fromString(tag["motion"].toString()),
                            tag["detail"] as Map<String, String>,
                        )
                    )
                }
            }
        } catch (e: Exception ) {
            // Mapping stops at the first bad entry, and earlier tags are still returned.
            e.printStackTrace()
        }
        return tags.toTypedArray()
    }

    private fun get(url: String): Array<Map<String, Any>> {
        val data: String
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = connectTimeout
        con.readTimeout = readTimeout
        con.requestMethod = "GET"
        con.setRequestProperty("Authorization", "Bearer " + accessToken)
        con.setRequestProperty("Content-Type", "application/json")
        var inputStream: InputStream? = null
        try {
            con.connect()
            inputStream = con.inputStream
            // The +1 keeps the buffer non-empty when available() reports 0, because a read into a
            // zero-length array returns 0 and the loop would never end.
            val buffer = ByteArray(inputStream.available() + 1)
            val baos = ByteArrayOutputStream()
            while (true) {
                val length = inputStream.read(buffer)
                if (length == -1) break
                baos.write(buffer, 0, length)
            }
            data = String(baos.toByteArray(), Charsets.UTF_8)
        } finally {
            // Closes the stream even when reading throws, and the exception still reaches getTags.
            inputStream?.close()
        }
        return Json.parse(data)
    }
}
