/*
 * Holds one server login and its base URL, round-trips it through JSONObject, and builds the
 * player_api query URL and the stream URLs for live channels, movies and series episodes from it.
 */
package com.elvifen.app

import java.net.URLEncoder

import org.json.JSONObject

data class Account(val name: String, val user: String, val pass: String, val url: String) {
    fun toJson() = JSONObject().put("name", name).put("user", user).put("pass", pass).put("url", url)
    fun api(action: String? = null, extra: String = ""): String {
        val u = URLEncoder.encode(user, "UTF-8"); val p = URLEncoder.encode(pass, "UTF-8")
        // With a null action only the credentials are sent, and extra is appended verbatim, so it
        // must bring its own leading ampersand, e.g. extra "&x=1" gives "...&password=p&x=1".
        return "$url/player_api.php?username=$u&password=$p" + (if (action != null) "&action=$action" else "") + extra
    }
    fun live(id: String) = "$url/live/$user/$pass/$id.ts"
    fun movie(id: String, ext: String) = "$url/movie/$user/$pass/$id.$ext"
    fun episode(id: String, ext: String) = "$url/series/$user/$pass/$id.$ext"
    companion object { fun from(o: JSONObject) = Account(o.s("name"), o.s("user"), o.s("pass"), o.s("url")) }
}
