/*
 * Converts objects to and from a typed JSON form by reflection. encode reads an object's
 * non-static declared fields and writes one record per non-null field, using JsonEncode for type
 * names and values; JsonEncode recurses into arrays, lists, maps and nested objects. Going back,
 * parse runs the recursive-descent Parser over a Stream cursor to get one map per record. decode
 * then sets each named field from JsonDecode.value, which rebuilds typed values from the record's
 * "type" text. stringify is separate and writes plain JSON with every element quoted.
 */
package link.tappii.tappii_connect_api_sdk

import java.lang.reflect.Modifier

/**
 * The wire format is an array of {"type","name","value"} records, one per non-null instance field
 * of the encoded object.
 */
class Json {
	companion object {
		fun parse(string: String) :Array<Map<String, Any>>{
			var json = string.trim()
			// Bare input such as {"a":1} becomes [{"a":1}], so Parser.parse gets an array; a
			// top-level value that is not an array yields an empty result.
			if (!json.startsWith('[')) json = "[$json]"
			return Parser(Stream(json)).parse()
		}

		/**
		 * Reified so that Type::class.java can be used; Type needs a no-arg constructor, and all
		 * records are written into one instance, so the result holds exactly one object.
		 */
		inline fun <reified Type> decode(string: String): Array<Type> {
			val data = arrayListOf<Type>()
			val parsed = parse(string)
			try {
				val elm = Type::class.java.newInstance()
				parsed.forEach {
					// getDeclaredField sees only fields declared on Type itself, and an unknown
					// name throws NoSuchFieldException, which is rewrapped below.
					val property = Type::class.java.getDeclaredField("${it["name"]}")
					property.isAccessible = true
					property.set(elm, JsonDecode.value(it))
				}
				data.add(elm)
			} catch (e: Exception) {
				throw RuntimeException(e.message?:"$e")
			}
			return data.toTypedArray()
		}

		fun encode(data:Any): String {
			var rtn = ""
			// Private fields are included, hence the isAccessible call before reading each one.
			data.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach {
				it.isAccessible = true
				// Null fields are left out, as null array elements are; decode keeps their default.
				val value = it.get(data) ?: return@forEach
				val type = JsonEncode.type(value)
				val valueString = JsonEncode.value(value)
				rtn+="{\"type\":\"$type\",\"name\":\"${it.name}\",\"value\":$valueString},"
			}
			// Drops the trailing comma; with no fields rtn stays empty and the result is "[]".
			rtn = rtn.substring(0, if (rtn.length - 2 < 0) 0 else rtn.length - 1)
			return "[$rtn]"
		}

		/**
		 * Nulls become empty strings and every element and map value is quoted after stringifying,
		 * so listOf(1, 2) gives ["1","2"] and a nested list becomes a quoted string.
		 */
		fun stringify(data: Any): String {
			return when (data) {
				is List<*> -> stringify(data.toTypedArray())
				is Array<*> -> {
					var value = "["
					data.forEach {
						value += "${JsonEncode.quote(stringify(it ?: ""))},"
					}
					value.trim(',')+']'
				}
				is Map<*, *> -> {
					var value = "{"
					data.forEach {
						val elm = it.value?:""
						value += "${JsonEncode.quote(it.key)}:${JsonEncode.quote(stringify(elm))},"
					}
					value.trim(',')+'}'
				}
				else -> data.toString()
			}
		}

	}

	object JsonDecode {
		/**
		 * Numbers are rebuilt from their text, so a parsed Long 42 with type "Short" becomes
		 * 42.toShort(); a Char takes the first character of its string, and a parsed null arrives
		 * as the string "null".
		 */
		fun value(elm: Map<String, Any?>): Any {
            return when {
                elm["type"] == "Boolean" -> "${elm["value"]}".toBoolean()
                elm["type"] == "Char" -> "${elm["value"]}"[0]
                elm["type"] == "Double" -> "${elm["value"]}".toDouble()
                elm["type"] == "Float" -> "${elm["value"]}".toFloat()
                elm["type"] == "Short" -> "${elm["value"]}".toShort()
                elm["type"] == "Byte" -> "${elm["value"]}".toByte()
                elm["type"] == "Int" -> "${elm["value"]}".toInt()
                elm["type"] == "Long" -> "${elm["value"]}".toLong()
                elm["type"] == "String" -> "${elm["value"]}"
                elm["type"] == "Array" -> {
                    val data = arrayListOf<Any>()
					// Only record maps are kept; other elements are skipped.
					if (elm["value"] is Array<*>) {
						(elm["value"] as Array<*>).forEach {
							if (it is Map<*,*>) data.add(value(it as Map<String, Any>))
						}
					}
                    data.toTypedArray()
                }
                elm["type"] == "List" -> {
                    val data = arrayListOf<Any>()
					if (elm["value"] is Array<*>) {
						(elm["value"] as Array<*>).forEach {
							if (it is Map<*, *>) data.add(value(it as Map<String, Any>))
						}
					}
                    data
                }
                elm["type"] == "Map" -> {
                    val data = mutableMapOf<Any, Any>()
					if (elm["value"] is Array<*>) {
						(elm["value"] as Array<*>).forEach {
							// Each entry holds "key" and "value" records; an entry missing either
							// part fails the cast below with ClassCastException.
							var key: Any = Any()
							var value: Any = Any()
							if (it is Map<*,*>) it.forEach {map ->
								when (map.key) {
									"key" -> key = map.value!!
									"value" -> value = map.value!!
								}
							}
							data[value(key as Map<String, Any>)] = value(value as Map<String, Any>)
						}
					}
                    data
                }
                // Any other type names an object's class; its value holds the records of its fields.
                elm["value"] is Array<*> -> Class.forName("${elm["type"]}").newInstance().also { obj ->
					(elm["value"] as Array<*>).forEach {
						val property = obj.javaClass.getDeclaredField("${(it as Map<*, *>)["name"]}")
						property.isAccessible = true
						property.set(obj, value(it as Map<String, Any>))
					}
                }
                else -> ""
            }
        }
	}

	private object JsonEncode{
		/**
		 * Plain names cover primitives, strings and collections; any other value gets its JVM
		 * class name, which JsonDecode passes to Class.forName.
		 */
		fun type(data:Any):String{
			return when(data){
				is Boolean-> "Boolean"
				is Byte-> "Byte"
				is Char -> "Char"
				is Double -> "Double"
				is Float-> "Float"
				is Short -> "Short"
				is Int -> "Int"
				is Long -> "Long"
				is String -> "String"
				is Array<*> -> "Array"
				is List<*> -> "List"
				is Map<*, *> -> "Map"
				else -> data::class.java.name
			}
		}

		/**
		 * Nested objects fall through to encode, so they become arrays of field records.
		 */
		fun value(data:Any):String{
			return when(data){
				is Boolean, is Byte,is Double, is Float,is Int, is Long, is Short->data.toString()
				is String, is Char-> quote(data)
				is Array<*> -> {
					var rtn =""
					data.forEach {
						if(it!=null){
							val type = type(it)
							val valueString = value(it)
							// Element records carry no "name"; null elements are skipped.
							rtn+="{\"type\":\"$type\",\"value\":$valueString},"
						}
					}
					rtn = rtn.substring(0, if (rtn.length - 2 < 0) 0 else rtn.length - 1)
					return "[$rtn]"
				}
				is List<*> -> {
					value(data.toTypedArray())
				}
				is Map<*, *> -> {
					var rtn =""
					data.forEach {kv ->
						if (kv.key != null) {
							val keyType = type(kv.key!!)
							val keyValue = value(kv.key!!)
							if (kv.value != null) {
								val valueType = type(kv.value!!)
								val valueValue = value(kv.value!!)
								// Entries with a null key or null value are skipped.
								rtn += "{\"key\":{\"type\":\"$keyType\",\"value\":$keyValue},\"value\":{\"type\":\"$valueType\",\"value\":$valueValue}},"
							}
						}
						}
					rtn = rtn.substring(0, if (rtn.length - 2 < 0) 0 else rtn.length - 1)
					return "[$rtn]"
				}
				else -> encode(data)
			}
		}

		fun quote(data: Any?): String {
			// Only backslash and double quote are escaped; other control characters pass through
			// raw, and toStringValue keeps them as read.
			return "\"" + "$data".replace("\\", "\\\\").replace("\"", "\\\"") + "\""
		}
	}

	private class Stream(private val json: String) {
		/**
		 * Index of the next character to read.
		 */
		private var count: Int = 0

		// カレントを取得して次を指す
		fun read(): Char {
			return json[count++]
		}

		// カレントを1つ戻して、戻す前の位置を返す
		fun unread(): Int {
			// Postfix, so the position before stepping back is returned.
			return count--
		}

		fun prev(): Char {
			// The last character consumed: toNumber uses it to recover the first digit, and
			// toArray and toObject use it to check the closing bracket.
			return json[count - 1]
		}

		fun isEndOfFile(): Boolean {
			return count >= json.length
		}

		fun readSkipWhiteSpace(): Char {
			// Whitespace and NUL are consumed too; count ends just past the returned character.
			for(i in count until json.length) {
				count++
				val c = json[i]
				if(c == ' '
					|| c == '\t'
					|| c == '\r'
					|| c == '\n'
					|| c == '\u0000'
				) {
					continue
				}
				else {
					return c
				}
			}
			// Reached only when nothing but whitespace remains, where count equals the length and
			// the index throws StringIndexOutOfBoundsException.
			return json[count++]
		}
	}

	private class Parser(private val stream: Stream) {
		// 先頭の配列を解析し、各要素をMapに変換して返す
		fun parse(): Array<Map<String, Any>> {
			val value = value()
			val array = arrayListOf<Map<String, Any>>()
			if (value is Array<*>) {
				if (value.isEmpty()) {
					return arrayOf()
				}
				value.forEach { aryVal ->
					val map = mutableMapOf<String, Any>()
					// A non-map element becomes an empty map; values are never null because toNull
					// returns a string.
					if (aryVal is Map<*, *>) aryVal.forEach { data ->
						if (data.key is String) map[data.key as String] = data.value!!
					}
					array.add(map)
				}

			}
			return array.toTypedArray()
		}

		private fun value(): Any {
			// Any other leading character goes to toNumber, so "x" fails there with
			// NumberFormatException.
			return when (stream.readSkipWhiteSpace()) {
				'{' -> {
					toObject()
				}
				'[' -> {
					toArray()
				}
				'\"' -> {
					toStringValue()
				}
				't' -> {
					toBoolean(true)
				}
				'f' -> {
					toBoolean(false)
				}
				'n' -> {
					toNull()
				}
				else -> {
					toNumber()
				}
			}
		}

		private fun toNumber(): Any {
			// 先頭の文字は readSkipWhiteSpace で読み込み済み
			var string = "${stream.prev()}"
			while (true) {
				if (stream.isEndOfFile()) break
				val c = stream.read()
				// Digits, signs, '.' and an exponent continue a number, so "42" gives Long 42 and
				// "12.5" or "1.0E-4" gives a Double.
				val isNumber = (c in '0'..'9' || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E')
				if (isNumber) {
					string += c
				} else {
					// Steps back so the caller's readSkipWhiteSpace sees the ',' or closing
					// bracket.
					stream.unread()
					break
				}
			}
			return when {
				// "-7" gives Long -7, while "1e5" gives Double 100000.0.
				string.indexOfAny(charArrayOf('.', 'e', 'E'))==-1 -> if (string.isEmpty()) 0L else string.toLong()
				else -> string.toDouble()
			}
		}

		private fun toNull(): Any {
			return when {
				// Returns the text "null" rather than null; a mismatch throws a RuntimeException
				// with no message.
				stream.read() == 'u' &&
						stream.read() == 'l' &&
						stream.read() == 'l' -> {
					"null"
				}
				else -> throw RuntimeException()
			}
		}

		private fun toBoolean(expected:Boolean): Boolean {
			// The leading 't' or 'f' was consumed by value(), so only the remaining letters are
			// checked.
			return if(expected) {
				when {
					stream.read() == 'r' &&
							stream.read() == 'u' &&
							stream.read() == 'e' -> true
					else -> throw RuntimeException()
				}
			}
			else{
				when {
					stream.read() == 'a' &&
							stream.read() == 'l' &&
							stream.read() == 's' &&
							stream.read() == 'e' -> false
					else -> throw RuntimeException()
				}
			}
		}

		private fun toStringValue(): String {
			var string = ""
			while (true) {
				// Called after the opening quote; input ending before the closing quote throws.
				if (stream.isEndOfFile()) throw RuntimeException()
				when (val c = stream.read()) {
					'\\' -> {
						// Escapes other than t, r, n, u, ", \ and / are consumed and add no character.
						when (val e = stream.read()) {
							't' -> {
								string += '\t'
							}
							'r' -> {
								string += '\r'
							}
							'n' -> {
								string += '\n'
							}
							'u' ->{
								string += String(CharArray(4) { stream.read() }).toInt(16).toChar()
							}
							'"', '\\', '/' -> {
								string += e
							}
						}
					}
					'"' -> {
						return string
					}
					else -> {
						string += c
					}
				}
			}
		}

		private fun toArray(): Array<Any?> {
			val array = arrayListOf<Any?>()
			// For "[1, 2]": '1' is pushed back, value() gives 1L, ',' continues, 2L is read, then
			// ']' ends the loop and passes the check.
			if (stream.readSkipWhiteSpace() != ']') {
				// readSkipWhiteSpace consumed the first character of the element, and value() must
				// read it again.
				stream.unread()
				do {
					// A trailing comma, as in "[1,]", sends ']' to toNumber and throws
					// NumberFormatException.
					array.add(value())
				} while (stream.readSkipWhiteSpace() == ',')
				if (stream.prev() != ']') throw RuntimeException()
			}
			return array.toTypedArray()
		}

		private fun toObject(): Map<String, Any> {
			val map = mutableMapOf<String, Any>()
			if (stream.readSkipWhiteSpace() != '}') {
				stream.unread()
				do {
					// Keys must be quoted strings; a repeated key keeps its last value.
					if (stream.readSkipWhiteSpace() != '\"') throw RuntimeException()
					val key = toStringValue()
					if (stream.readSkipWhiteSpace() != ':') throw RuntimeException()
					val value = value()
					map[key] = value
				} while (stream.readSkipWhiteSpace() == ',')
				if (stream.prev() != '}') throw RuntimeException()
			}
			return map
		}
	}
}
