package ru.zenrenix.www.Storage.Priority

import org.json.JSONObject
import java.io.Serializable

/**
 * A priority that the driver can buy from the balance
 */
class SellPriority(val id: Int, val name: String, val price: Double) : Serializable

/**
 * Priorities on sale ("sell_priorities": version, items [{id, name, price}]); kept in a file
 */
class SellPriorities(json: JSONObject) : ArrayList<SellPriority>(), Serializable {
    var version: Int = json.optInt("version")

    init {
        val items = json.optJSONArray("items")
        for (i in 0 until (items?.length() ?: 0)) {
            val item = items!!.getJSONObject(i)
            add(SellPriority(item.optInt("id"), item.optString("name"), item.optDouble("price")))
        }
    }
}
