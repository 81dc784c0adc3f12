/*
 * Example: run with the access token as the first argument and, optionally, a touch code as the
 * second; the system property tappii.endpoint points the clients at a server.
 */
package example

import link.tappii.tappii_connect_api_sdk.v1.Tag
import link.tappii.tappii_connect_api_sdk.v1.TappiiApi
import link.tappii.tappii_connect_api_sdk.v1.TappiiConnectApi

/**
 * Puts a tag's id, quoted name, motion, redirect URL, issuance limit and detail on one line; main
 * prints every tag through it.
 */
fun describe(tag: Tag): String {
    return "${tag.id} \"${tag.name}\" ${tag.motion} ${tag.redirectUrl} limit=${tag.issuanceLimit} detail=${tag.detail}"
}

fun main(args: Array<String>) {
    // args[0] is the access token, so running with no arguments throws before any request is made.
    val api = TappiiConnectApi(args[0])
    val noneTag = api.makeNoneTag("Reception", "Records who read it")
    val redirectTag = api.makeRedirectTag("Menu", "https://example.com/menu", external = true)
    // Both makes return a nullable tag, so a failed one prints as null.
    println("Made: ${noneTag?.let(::describe)}")
    println("Made: ${redirectTag?.let(::describe)}")

    val tags = api.getTags()
    println("Tags:")
    tags.forEach { println("  ${describe(it)}") }
    // Only the first listed tag gets the info and read-history lookups; an empty list skips both.
    tags.firstOrNull()?.let { first ->
        println("Info: ${api.getTagInfo(first.id)?.let(::describe)}")
        println("Read histories of ${first.id}:")
        api.getTagReadHistories(first.id).forEach { println("  ${it.friendId} at ${it.accessedAt}") }
    }
    println("Tags through TappiiApi:")
    TappiiApi(args[0]).getTags().forEach { println("  ${describe(it)}") }

    // Only the none tag made above is removed, and only if making it succeeded; the redirect tag
    // stays.
    if (noneTag != null) println("Removed ${noneTag.id}: ${api.removeTag(noneTag.id)}")
    if (args.size > 1) {
        val touch = api.getTouchInfo(args[1])
        println("Touch ${args[1]}: " + (touch?.let { "tag ${it.tagId}, friend ${it.friendId}, at ${it.accessedAt}" } ?: "not found"))
    }
}
