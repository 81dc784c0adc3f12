/*
 * Models a tag from the API, with nested enums that map wire strings to Type and Motion values and
 * back.
 */
package link.tappii.tappii_connect_api_sdk.v1

class Tag(
    val id: String,
    val redirectUrl: String,
    val type: Type,
    val name: String,
    val description: String?,
    val issuanceLimit: Int,
    val motion: Motion,
    val detail: Map<String, String>? = null
) {

    enum class Type(private val type: String) {
        NFC("nfc");

        companion object {
            fun fromString(type: String): Type {
                // Unrecognised strings fall back to NFC instead of throwing, and toString gives
                // back the wire string.
                return values().firstOrNull { it.type == type } ?: NFC
            }
        }

        override fun toString(): String {
            return type
        }
    }

    enum class Motion(private val type: String) {
        NONE("none"),
        REDIRECT("redirect");

        companion object {
            fun fromString(type: String): Motion {
                // Any string other than "redirect" maps to NONE, including "null" from a missing
                // field.
                return values().firstOrNull { it.type == type } ?: NONE
            }
        }

        override fun toString(): String {
            return type
        }
    }
}
