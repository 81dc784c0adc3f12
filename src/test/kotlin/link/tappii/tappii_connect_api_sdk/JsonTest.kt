/*
 * Checks the Json helper the SDK uses. parse turns one object, or an array of objects, into a list
 * of maps. In those maps whole numbers are Long, fractions and exponents are Double, and nested
 * arrays are Array. decode is expected to rebuild an object field by field from encode's output.
 * stringify builds a request body in which every value appears as a quoted string. Malformed text,
 * and a field name the target class lacks, are both expected to throw RuntimeException.
 */
package link.tappii.tappii_connect_api_sdk

import link.tappii.tappii_connect_api_sdk.v1.Tag
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class JsonTest {
	/**
	 * One field of each primitive type plus list, map, array, nullable and nested object, so one
	 * round trip covers every kind of value decode has to restore.
	 */
	class Sample(
		var text: String = "",
		var int: Int = 0,
		var long: Long = 0L,
		var flag: Boolean = false,
		var double: Double = 0.0,
		var float: Float = 0f,
		var char: Char = ' ',
		var byte: Byte = 0,
		var short: Short = 0,
		var list: List<Any> = listOf(),
		var map: Map<Any, Any> = mapOf(),
		var array: Array<Any> = arrayOf(),
		var note: String? = null,
		var inner: Inner = Inner()
	) {
		companion object {
			const val VERSION = 1
		}
	}

	class Inner(var name: String = "")

	@Test
	fun parse() {
		/**
		 * A lone object that is not wrapped in an array still comes back as a one-element list.
		 */
		val one = Json.parse("""{"id": "a1", "count": 42, "ok": true, "tags": [{"name": "x"}]}""")
		assertEquals(1, one.size)
		assertEquals("a1", one[0]["id"])
		assertEquals(42L, one[0]["count"])
		assertEquals(true, one[0]["ok"])
		assertEquals("x", ((one[0]["tags"] as Array<*>)[0] as Map<*, *>)["name"])

		val many = Json.parse("""[{"id": "a"}, {"id": "b"}]""")
		assertEquals(listOf("a", "b"), many.map { it["id"] })

		/**
		 * A missing comma between members must throw rather than give a partial map.
		 */
		assertFailsWith<RuntimeException> { Json.parse("""{"id": "a" "b"}""") }
	}

	@Test
	fun parseNumbersWithExponent() {
		// Exponent forms come back as Double, so 1e+7 equals 1.0E7. -2 has no point or exponent,
		// so it stays a Long.
		val data = Json.parse("""{"small": 1.0E-4, "big": 1e+7, "pi": 3.14159265358979, "neg": -2}""")[0]
		assertEquals(1.0E-4, data["small"])
		assertEquals(1.0E7, data["big"])
		assertEquals(3.14159265358979, data["pi"])
		assertEquals(-2L, data["neg"])
	}

	@Test
	fun parseStringEscapes() {
		val data = Json.parse("""{"path": "a\/b", "quote": "say \"hi\" \\ ok", "kana": "Tag \u30c6!", "accent": "\u00e9 x", "tab": "a\tb"}""")[0]
		assertEquals("a/b", data["path"])
		assertEquals("say \"hi\" \\ ok", data["quote"])
		assertEquals("Tag \u30c6!", data["kana"])
		assertEquals("\u00e9 x", data["accent"])
		assertEquals("a\tb", data["tab"])
	}

	@Test
	fun encodeThenDecode() {
		// 1L shl 40 (1099511627776) only fits in a Long, and 300 fits a Short but not a Byte. The
		// text has quotes and a backslash to test escaping. note keeps its null default.
		val sample = Sample(
			"say \"hi\" C:\\tmp", 7, 1L shl 40, true, 3.14159265358979, 1.5f, 'z', 12, 300,
			listOf("a", 2), mapOf("k" to 1), arrayOf("x", 4L), inner = Inner("nested")
		)
		// encode's output is expected to decode to exactly one object, so single() fails on any
		// other count.
		val decoded = Json.decode<Sample>(Json.encode(sample)).single()
		assertEquals("say \"hi\" C:\\tmp", decoded.text)
		assertEquals(7, decoded.int)
		assertEquals(1L shl 40, decoded.long)
		assertEquals(true, decoded.flag)
		assertEquals(3.14159265358979, decoded.double)
		assertEquals(1.5f, decoded.float)
		assertEquals('z', decoded.char)
		assertEquals(12.toByte(), decoded.byte)
		assertEquals(300.toShort(), decoded.short)
		assertEquals(listOf<Any>("a", 2), decoded.list)
		assertEquals(mapOf<Any, Any>("k" to 1), decoded.map)
		// assertEquals compares arrays by identity, so the contents are compared instead.
		assertContentEquals(arrayOf<Any>("x", 4L), decoded.array)
		assertEquals(null, decoded.note)
		assertEquals("nested", decoded.inner.name)

		// A record naming a field, missing, that Sample does not have is expected to throw.
		assertFailsWith<RuntimeException> { Json.decode<Sample>("""[{"type":"Int","name":"missing","value":1}]""") }
	}

	@Test
	fun stringifyRequestBody() {
		// Every value, including the enum, the Int 3 and false, is expected to be written as a
		// quoted string; the enum appears as nfc.
		val body = Json.stringify(mapOf("type" to Tag.Type.NFC, "name" to "Door", "issuance_limit" to 3, "external" to false))
		assertEquals("""{"type":"nfc","name":"Door","issuance_limit":"3","external":"false"}""", body)
		// Quotes and backslashes written by stringify must parse back to the same text.
		assertEquals("say \"hi\" C:\\tmp", Json.parse(Json.stringify(mapOf("name" to "say \"hi\" C:\\tmp")))[0]["name"])
	}
}
