/*
 * Holds a touch lookup result: tag, friend and access time.
 */
package link.tappii.tappii_connect_api_sdk.v1

import java.util.Date

class Touch(
    val tagId: String,
    val friendId: String,
    val accessedAt: Date
)
