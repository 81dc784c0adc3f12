/*
 * Holds one read record: tag, friend and access time.
 */
package link.tappii.tappii_connect_api_sdk.v1

import java.util.Date

class TagReadHistory(
    val tagId: String,
    val friendId: String,
    val accessedAt: Date
)
