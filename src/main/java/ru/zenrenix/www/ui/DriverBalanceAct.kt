/*
 * Shows the driver's accounts in a vertical list and opens an operations screen when a row is
 * tapped. onCreate applies the saved theme, inflates the layout, and then builds the list. The
 * list may start with a terminal placeholder row with id -1, then holds the main account, then the
 * named extra accounts. The adapter receives accountItemClicked as its click callback, and that
 * method treats the placeholder row differently from real accounts.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Accounts.AccountsAdapter
import ru.zenrenix.www.Storage.Accounts.AccountsStorage
import ru.zenrenix.www.Storage.Accounts.DriverAccount
import ru.zenrenix.www.misc.DriverInfo

class DriverBalanceAct : AppCompatActivity(), View.OnClickListener {

    var accounts: ArrayList<DriverAccount> = ArrayList()
    lateinit var adapter: AccountsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.hide()

        setContentView(R.layout.driver_balance)
        initViews()

        val recyclerViewAccounts: RecyclerView = findViewById(R.id.recyclerViewAccounts)
        recyclerViewAccounts.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val clk = { accItem: DriverAccount -> accountItemClicked(accItem) }
        val drvInfo: DriverInfo? = Core.getTaximeterData().drvInfo

        // Insertion position for additional accounts: after the terminal account (if any) and before the main one
        var num = 1
        // When terminal accounts exist, a placeholder row with id -1 and a NaN balance goes first,
        // and the insertion index for extra accounts moves from 1 to 2.
        if (drvInfo?.termAccounts!!.size > 0) {
            num = 2
            accounts.add(
                DriverAccount(
                    -1,
                    Core.getString(R.string.s_term_account),
                    Double.NaN
                )
            )
        }

        // Traced with two named accounts A and B: with no terminal row the list is [main] and A, B
        // are added at indices 1 and 2, giving [main, A, B]. With the terminal row the result is
        // [term, main, A, B].
        accounts.add(AccountsStorage.getMainAccount()!!)
        AccountsStorage.getAccounts()?.let { accs ->
            for (account in accs) {
                // Accounts whose name is null are skipped, so num only advances for rows that are
                // actually added.
                if (account.name != null) {
                    accounts.add(num++, account)
                }
            }
        }
        adapter = AccountsAdapter(accounts, clk)
        recyclerViewAccounts.adapter = adapter

    }

    private fun initViews() {
        findViewById<AppCompatImageView>(R.id.imageViewBack).setOnClickListener(this)
        val view: TextView = findViewById(R.id.textTop)
        view.text = Core.getString(R.string.s_message_balance).replace(":", "")
    }

    private fun accountItemClicked(account: DriverAccount) {
        // The placeholder row opens the operations screen with id -1 and skips the permission
        // check, the selection update and the network request.
        if (account.id == -1) {
            AccountOperationsAct.show(Core.getMainActivity(), -1)
        } else if (AccountsStorage.getAllowedOperations()) {
            AccountsStorage.setSelectedAccountId(account.id)
            // The operation date is stored as whole seconds since the epoch, narrowed to Int.
            val cur = System.currentTimeMillis() / 1000
            AccountsStorage.setOperDate(cur.toInt())
            AccountOperationsAct.show(Core.getMainActivity(), AccountsStorage.getSelectedAccountId())
            // The request asks for operations from offset 0 after the screen has been started, so
            // the screen opens before any data arrives.
            Network.getInstance().sendGetOperations(account.id, 0)
        }
    }

    companion object {
        @JvmStatic
        fun show(context: Context): Boolean {
            // Stays false when no activity resolves, because ActivityNotFoundException is caught
            // and ignored.
            var result = false
            try {
                val intent = Intent(context, DriverBalanceAct::class.java)
                context.startActivity(intent)
                result = true
            } catch (e: ActivityNotFoundException) {

            }

            return result
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.imageViewBack) {
            finish()
        }
    }

}
