/*
 * Runs both clients, TappiiConnectApi and TappiiApi, against the in-memory stub server that the
 * companion object starts once and points tappii.endpoint at. All tests share that server, so tags
 * made in one test stay visible to the others, and assertions find tags by id instead of by list
 * position. The tests cover making, listing, fetching and removing tags. They also cover a touch
 * through a tag's URL followed by touch-info and read-history queries, and the parsing of noon
 * times. Bad calls are expected to return null or an empty list.
 */
package link.tappii.tappii_connect_api_sdk.v1

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

import link.tappii.tappii_connect_api_sdk.Json
import stubs.startTappiiServer

class ApiTest {
    companion object {
        private const val token = "test-token"
        /**
         * Port 0 lets the system choose a free port, and the property below uses whichever port
         * was chosen.
         */
        private val server = startTappiiServer(0, token)

        /**
         * This runs when ApiTest is first used, before any instance or api field exists.
         */
        init {
            System.setProperty("tappii.endpoint", "http://localhost:${server.address.port}")
        }
    }

    private val api = TappiiConnectApi(token)

    @Test
    fun makeTagsThenListAndInfo() {
        // !! fails the test at once if making the tag returned null.
        val none = api.makeNoneTag("Door", "Front door", 5)!!
        val redirect = api.makeRedirectTag("Menu", "https://example.com/menu", true)!!
        val redirectDetail = mapOf("redirect_url" to "https://example.com/menu", "external" to "true")

        val listed = api.getTags().associateBy { it.id }
        // The listed tag keeps the redirect URL returned when it was made. Its issuance limit
        // comes back as 5 and its motion prints as none.
        assertEquals(listOf("Door", "Front door", "5", "none", none.redirectUrl),
            listed[none.id]!!.let { listOf(it.name, it.description, "${it.issuanceLimit}", "${it.motion}", it.redirectUrl) })
        assertEquals(Tag.Motion.REDIRECT, listed[redirect.id]!!.motion)

        // TappiiApi reads the same tags. Its detail for a none tag is expected to be an empty map,
        // and for the redirect tag it holds redirect_url and external as strings.
        val listedByOldApi = TappiiApi(token).getTags().associateBy { it.id }
        assertEquals(listOf("Door", 5, mapOf<String, String>()), listedByOldApi[none.id]!!.let { listOf(it.name, it.issuanceLimit, it.detail) })
        assertEquals(redirect.redirectUrl, listedByOldApi[redirect.id]!!.redirectUrl)
        assertEquals(redirectDetail, listedByOldApi[redirect.id]!!.detail)

        assertEquals(mapOf<String, String>(), api.getTagInfo(none.id)!!.detail)
        val info = api.getTagInfo(redirect.id)!!
        assertEquals(listOf("Menu", Tag.Motion.REDIRECT, redirectDetail), listOf(info.name, info.motion, info.detail))
    }

    @Test
    fun touchThenTouchInfoAndHistories() {
        val tag = api.makeNoneTag("Counter")!!
        val before = Date()
        // Opening the tag's own URL with a friend_id performs a touch. For a none tag the stub
        // answers with JSON that holds the touch code.
        val code = Json.parse(URL("${tag.redirectUrl}?friend_id=friend-1").readText())[0]["code"].toString()
        val after = Date()

        val touch = api.getTouchInfo(code)!!
        assertEquals(listOf(tag.id, "friend-1"), listOf(touch.tagId, touch.friendId))
        // Access times come back to the whole second, so the lower bound drops the milliseconds of
        // before: 12:00:00.750 becomes 12:00:00.000.
        assertTrue(touch.accessedAt.time in before.time / 1000 * 1000..after.time)

        assertEquals(listOf("friend-1"), api.getTagReadHistories(tag.id).map { it.friendId })
        // The bounds are the times taken around the touch, so its read falls inside them.
        val inRange = api.getTagReadHistories(tag.id, before, after)
        assertEquals(listOf(tag.id to "friend-1"), inRange.map { it.tagId to it.friendId })
        assertEquals(touch.accessedAt, inRange[0].accessedAt)
        // A start one millisecond past after leaves out the only read.
        assertEquals(0, api.getTagReadHistories(tag.id, Date(after.time + 1)).size)
    }

    @Test
    fun noonTimesKeepTheirHour() {
        // The fixed time 12:30 would parse as 00:30 under a 12-hour hh pattern, so this test
        // catches that.
        val read = """{"tag_id": "noon", "friend_id": "friend-1", "accessed_at": "2026-06-01 12:30:00"}"""
        // HttpServer sends a request to the longest matching context, so these paths get these
        // fixed bodies instead of reaching the stub's / routing.
        mapOf("/v1/touch/noon/info" to read, "/v1/tag/noon/read/histories" to "{\"histories\": [$read]}").forEach { (path, body) ->
            server.createContext(path) { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        }
        // No time zone is given, so this and the client both use the JVM default zone.
        val noon = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-06-01 12:30:00")
        assertEquals(noon, api.getTouchInfo("noon")!!.accessedAt)
        assertEquals(noon, api.getTagReadHistories("noon").single().accessedAt)
    }

    @Test
    fun removeTag() {
        val tag = api.makeNoneTag("Old")!!
        // After the first removal, info gives null and a second removal reports false.
        assertTrue(api.removeTag(tag.id))
        assertNull(api.getTagInfo(tag.id))
        assertFalse(api.removeTag(tag.id))
    }

    @Test
    fun harmlessMistakes() {
        // An empty name is expected to give null rather than throw.
        assertNull(api.makeNoneTag(""))
        // This leaves at least one tag on the server, so the empty results below come from the
        // wrong token.
        api.makeNoneTag("Kept")!!
        assertEquals(0, TappiiConnectApi("wrong-token").getTags().size)
        assertEquals(0, TappiiApi("wrong-token").getTags().size)
    }
}
