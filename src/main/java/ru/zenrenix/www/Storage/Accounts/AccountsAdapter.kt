/*
 * Lists each DriverAccount as a row_menu_profile row, with the name in text and the balance plus
 * the server's currency name in text_description. Tapping a row passes its account to click.
 */
package ru.zenrenix.www.Storage.Accounts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

/**
 * Account rows: name and balance (NaN: no sum); a tap passes the account to click
 */
class AccountsAdapter(private val accounts: ArrayList<DriverAccount>, private val click: (DriverAccount) -> Unit) :
    RecyclerView.Adapter<AccountsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_menu_profile, parent, false))

    override fun getItemCount() = accounts.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val account = accounts[position]
        holder.itemView.findViewById<TextView>(R.id.text).text = account.name
        val balance = holder.itemView.findViewById<TextView>(R.id.text_description)
        // Rows are reused, so visibility is set on every bind. A NaN balance hides the field, and
        // its text is only rewritten when there is a sum to show.
        balance.visibility = if (account.balance.isNaN()) View.GONE else View.VISIBLE
        if (!account.balance.isNaN())
            balance.text = Utils.amnt2Str(account.balance.toFloat()) + " " + ServerSettings.getCurrencyName()
        // The listener captures this position's account, so a rebound row calls click with its new
        // account.
        holder.itemView.setOnClickListener { click(account) }
    }
}
