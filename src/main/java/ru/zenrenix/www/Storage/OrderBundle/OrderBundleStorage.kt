/*
 * Maps bundle type ids to names from the server's list. A message without "list" keeps the old
 * map, and an unknown id gives an empty name.
 */
package ru.zenrenix.www.Storage.OrderBundle

import org.json.JSONObject

/**
 * Order bundle types from the server ("bundle_types")
 */
object OrderBundleStorage {
    private var names = HashMap<Int, String>()

    fun set(m: JSONObject) {
        val list = m.optJSONArray("list") ?: return
        names = HashMap((0 until list.length()).map { list.getJSONObject(it) }.associate { it.optInt("id") to it.optString("name") })
    }

    fun getNameById(id: Int): String = names[id] ?: ""
}
