/*
 * Saves a list of accounts and a separate current account as JSON strings in private
 * SharedPreferences. add and remove rewrite the whole list. The current account is stored on its
 * own, so removing an account does not clear it.
 */
package com.elvifen.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Saved accounts + current session (persisted as JSON in SharedPreferences). */
object Store {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("elvifen", Context.MODE_PRIVATE)

    fun accounts(c: Context): List<Account> {
        // If the stored JSON is missing or cannot be parsed, the result is an empty list.
        val arr = try { JSONArray(prefs(c).getString("accounts", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until arr.length()).map { Account.from(arr.getJSONObject(it)) }
    }

    private fun saveAll(c: Context, list: List<Account>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        prefs(c).edit().putString("accounts", arr.toString()).apply()
    }

    fun add(c: Context, a: Account) {
        // Accounts are unique by name. An existing one with the same name is dropped, and the new
        // one goes first and becomes current.
        val cur = accounts(c).filter { it.name != a.name }.toMutableList()
        cur.add(0, a); saveAll(c, cur); setCurrent(c, a)
    }

    fun remove(c: Context, a: Account) = saveAll(c, accounts(c).filter { it.name != a.name })

    fun setCurrent(c: Context, a: Account) =
        prefs(c).edit().putString("current", a.toJson().toString()).apply()

    fun current(c: Context): Account? =
        prefs(c).getString("current", null)?.let { Account.from(JSONObject(it)) }
}
