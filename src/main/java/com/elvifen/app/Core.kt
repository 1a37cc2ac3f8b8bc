package com.elvifen.app

import org.json.JSONObject

/**
 * Returns the string stored under [key], or [def] when the value is missing, JSON null or empty.
 */
fun JSONObject.s(key: String, def: String = ""): String {
    // The isNull check is needed because optString returns the text "null" for a JSON null rather
    // than the fallback.
    if (isNull(key)) return def
    return optString(key, def).takeIf { it.isNotEmpty() } ?: def
}
