/*
 * Turns the app config's JSON into page, tab, product and variant values. Every field is read with
 * opt calls, so missing keys fall back to defaults instead of throwing.
 */
package com.qualaro.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Yields only the entries that are JSON objects and skips any others. A null array gives an empty
 * range, so this!! is never reached for it.
 */
fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

class Tab(val title: String, val handle: String)

class Page(val handle: String, json: JSONObject = JSONObject()) {
    /**
     * A missing or empty bgColor becomes null rather than an empty string.
     */
    val bgColor: String? = json.optString("bgColor", "").ifEmpty { null }
    val isHasNextPage = json.optBoolean("isHasNextPage")
    val isDrawerEnabled = json.optBoolean("isDrawerEnabled")
    val isShowBottomBar = json.optBoolean("isShowBottomBar")
    val widgets: JSONArray? = json.optJSONArray("widgets")
    /**
     * A missing tabs array gives no tabs, and an entry without title or handle gets empty strings.
     */
    val tabs = json.optJSONArray("tabs").objects().map { Tab(it.optString("title"), it.optString("handle")) }
}

class Variant(val id: String, val title: String, val price: String)

data class Product(
    val id: String,
    val name: String?,
    val price: String = "",
    val image: String = "",
    val video: String = "",
    val variants: List<Variant> = emptyList()
) {
    companion object {
        fun from(json: JSONObject) = json.run {
            // A missing or empty name becomes null, so callers can tell a product without details
            // from one with an empty name.
            Product(optString("id"), optString("name", "").ifEmpty { null }, optString("price"), optString("image"), optString("video"),
                optJSONArray("variants").objects().map { Variant(it.optString("id"), it.optString("title"), it.optString("price")) })
        }
    }
}
