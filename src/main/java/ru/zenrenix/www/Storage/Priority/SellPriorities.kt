package ru.zenrenix.www.Storage.Priority

import org.json.JSONObject
import java.io.Serializable

/**
 * Приоритет, который водитель может купить с баланса
 */
class SellPriority(val id: Int, val name: String, val price: Double) : Serializable

/**
 * Приоритеты в продаже ("sell_priorities": version, items [{id, name, price}]); хранятся в файле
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
