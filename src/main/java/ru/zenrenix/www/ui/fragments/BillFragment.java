/*
 * Hosts a two-page pager for the current order's bill, plus buttons that print the receipt and
 * close the order. The bill comes from the taximeter data in Core. The static currentPageNum
 * survives re-creation of the fragment, so the pager reopens at the page last shown. The static
 * spokenOrderId keeps the amount from being spoken twice for the same order. Closing may first
 * pass through an unpaid-order confirmation and a receipt print; when printing happens, the
 * printer's callback finishes the close.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.Bill.BillPresenter;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.printer.Check;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * Bill for the current order: pages "amount" and "order", receipt printing and closing the
 * order. The amount due is spoken once.
 */
public class BillFragment extends CommonFragment {
    /** Open page (-1: the first) */
    public static int currentPageNum = -1;
    /**
     * Id of the last order whose sum was spoken; it is static so that a re-created fragment for
     * the same order stays silent.
     */
    private static int spokenOrderId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bill, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.bill_pager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page; the other page
        // stays started but not resumed.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new BillSumFragment() : new OrderInfoFragment();
            }
        });
        // Math.max turns the initial -1 into page 0.
        pager.setCurrentItem(Math.max(currentPageNum, 0));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPageNum = position;
            }
        });
        setViewVisibility(R.id.btnPrint, PrinterManager.isUsePrinter());
        view.findViewById(R.id.btnPrint).setOnClickListener(v -> print(false));
        view.findViewById(R.id.btnClose).setOnClickListener(v -> close());
        Bill bill = Core.getTaximeterData().getBill();
        // Example: the bill for order 42 shown for the first time plays its sum and stores 42;
        // reopening for order 42 stays silent, while order 43 plays again.
        if (bill != null && bill.orderId != spokenOrderId) {
            spokenOrderId = bill.orderId;
            SoundWrapper.getInstance().playPrice(bill.sum);
        }
    }

    /**
     * Close the order; first the receipt, if it must be printed, and a question, if the server asks
     */
    private void close() {
        Bill bill = Core.getTaximeterData().getBill();
        // The question is asked only when the server flagged the bill and it is unpaid; a cancel
        // leaves the order open.
        if (bill != null && bill.needCloseDialog && !bill.paid) {
            new DialogMsg(getActivity()).showMessageWithOkAndCancel(R.string.warning, getString(R.string.order_close_unpaid),
                    R.string.order_close, confirmed -> {
                        if (confirmed)
                            printAndClose();
                    });
        } else {
            printAndClose();
        }
    }

    private void printAndClose() {
        CheckBox printCheck = getView().findViewById(R.id.need_print_check);
        // With manual printing the checkbox decides, otherwise the server's auto-print setting
        // does.
        boolean needPrint = ServerSettings.usePrintCheckManually() ? printCheck.isChecked() : ServerSettings.autoPrintCheck();
        // A receipt already printed fiscally is not printed again; in that case, or without a
        // printer, the order closes at once with false.
        if (needPrint && PrinterManager.isUsePrinter() && !Core.getTaximeterData().getBill().fiscalPrinted)
            print(true);
        else
            Orders.closeOrder(false);
    }

    /**
     * Print the receipt; then, if needed, close the order (whatever the printing's outcome)
     */
    private void print(boolean thenClose) {
        // Cleared only in the after-print handler, so it stays true until the printer reports
        // back.
        BillPresenter.showingPrint = true;
        // A Handler on the main looper runs the close on the UI thread; msg.what equal to 1
        // reaches closeOrder as true, any other value as false.
        PrinterManager.setAfterPrintListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                BillPresenter.showingPrint = false;
                if (thenClose)
                    Orders.closeOrder(msg.what == 1);
            }
        });
        PrinterManager.printBill(getActivity(), new Check(Orders.getCurrentOrder(), Core.getTaximeterData().getBill(), PrinterManager.isFiscal()));
    }

    @Override
    public void update() {
        // Printer availability can change while the fragment is shown, so the button's visibility
        // is recomputed on each update.
        setViewVisibility(R.id.btnPrint, PrinterManager.isUsePrinter());
    }
}
