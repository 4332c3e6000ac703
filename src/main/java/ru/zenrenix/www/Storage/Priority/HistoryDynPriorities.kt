package ru.zenrenix.www.Storage.Priority

import org.json.JSONObject

/**
 * History of the driver's priority for the day that contains unixTime ("hist_dyn_priorities":
 * unix_time, items [{time, priority, comment}])
 */
class HistoryDynPriorities(json: JSONObject) : ArrayList<HistoryDynPriorities.Item>() {
    class Item(val time: Int, val priority: Int, val comment: String)

    val unixTime: Int = json.optInt("unix_time")

    init {
        val items = json.optJSONArray("items")
        for (i in 0 until (items?.length() ?: 0)) {
            val item = items!!.getJSONObject(i)
            add(Item(item.optInt("time"), item.optInt("priority"), item.optString("comment")))
        }
    }
}
