/*
 * Holds one lazily created printer manager whose current printer is swapped whenever the printer
 * preference changes, and exposes static calls that screens use to check, configure and print
 * through that printer. Printing a bill first checks the connection, then runs the printer call on
 * a background thread behind a progress dialog. Each outcome is reported as a message on a shared
 * handler (1 for success, 0 for failure) and as a toast. Several error paths also close the
 * printer. The handler must be set through setAfterPrintListener before printing, because every
 * print path sends a message to it.
 */
package ru.zenrenix.www.printer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.IllegalFormatCodePointException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.utils.Logger;

public class PrinterManager {
    private boolean fiscal;
    private IPrinter printer;
    private static Handler afterPrintHandler;

    private static volatile PrinterManager instance;

    private PrinterManager() {
        // The printer field is assigned only by this listener, so isUsePrinter stays false until
        // the preference listener first fires with a printer code.
        Preferences.setPrinterChangeListener(new UpdateValueListener() {
            @Override
            public void update(Object data) {
                PrinterEnum printer = PrinterEnum.parseOf((Integer) data);

                // Swaps printers only when the type really changes, closing the old one first. A
                // repeated notification for the same type keeps the existing connection open.
                if (PrinterManager.this.printer == null || !printer.equals(PrinterManager.this.printer.getEnum())) {
                    close();
                    PrinterManager.this.printer = printer.getIPrinter();
                    fiscal = printer.isFiscal();
                }
            }
        });
    }

    private static PrinterManager getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only when no instance exists yet, so only one manager is ever built.
        PrinterManager localInstance = instance;
        if (localInstance == null) {
            synchronized (PrinterManager.class) {
                localInstance = instance;
                if (localInstance == null)
                    instance = localInstance = new PrinterManager();
            }
        }
        return localInstance;
    }

    public static boolean isFiscal() {
        return getInstance().fiscal;
    }

    public static boolean isEnablePrint(Activity activity) {
        return isUsePrinter() && getInstance().printer.isConnected(activity);
    }

    public static int getMoreButtonText() {
        if (!isUsePrinter())
            return R.string.s_print_search;
        return getInstance().printer.getMoreText();
    }

    public static void setAfterPrintListener(Handler handler) {
        afterPrintHandler = handler;
    }

    public static String getPrinterName() {
        // Reads the stored preference directly rather than the current printer, so the name
        // reflects the setting even before the listener has swapped printers.
        return PrinterEnum.parseOf(Preferences.getPrinterValue()).getName(Core.getApplication());
    }

    public static boolean isUsePrinter() {
        return getInstance().printer != null;
    }

    public static void more(Activity activity, UpdateListener listener) {
        try {
            getInstance().printer.clickMore(activity, listener);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public static void cancel() {
        // Cancel is best effort, so an I/O failure while closing the printer dialog is
        // deliberately ignored.
        try {
            getInstance().printer.cancelPrinterDialog();
        } catch (IOException e) {
            // ничего не делать
        }
    }

    public static void printBill(Activity activity, Check check) {
        getInstance().print(activity, check);
    }

    private void print(final Activity activity, final Check check) {
        // On a missing connection, no dialog or thread is started. The printer's more action
        // (search or settings) is opened unless the server enables automatic bill printing, and
        // failure (0) is reported at once.
        if (!printer.isConnected(activity)) {
            if (!ServerSettings.autoPrintCheck())
                more(activity, null);
            afterPrintHandler.sendEmptyMessage(0);
            Core.showToastLong(R.string.error_printing_failed, 0);
            return;
        }

        invokeHelper(activity, R.string.bill_print, new MethodInvoker() {
            @Override
            public void invoke() throws IOException {
                try {
                    // A false return means the printer reported failure without throwing. It is
                    // reported like an error but does not close the printer.
                    if (printer.printCheck(activity, check)) {
                        Core.showToast(R.string.success);
                        afterPrintHandler.sendEmptyMessage(1);

                        // The fiscal success mark is recorded only when taximeter data exists and
                        // the check itself is fiscal.
                        if (Core.getTaximeterData() != null && check.isFiscal())
                            Core.getTaximeterData().setSuccessPrintFiscal();
                    } else {
                        Core.showToast(R.string.unknown_error);
                        afterPrintHandler.sendEmptyMessage(0);
                    }

                } catch (NullPointerException e) {

                    // A null pointer from the FMP_350 driver is treated as a stream failure and
                    // closes the printer. For other printers it is taken as missing bill data, and
                    // the connection is kept.
                    if (printer.getEnum().equals(PrinterEnum.FMP_350)) {
                        error(e, R.string.error_cre_stream);
                    } else {
                        warning(e, R.string.error_not_bill_info);
                    }

                } catch (IllegalFormatCodePointException e) {
                    error(e, R.string.error_wrong_format);

                } catch (UnsupportedEncodingException e) {
                    error(e, R.string.error_encoding);

                } catch (PrinterAtol.DriverException e) {
                    // The driver's own message text is shown instead of a string resource.
                    error(e, e.getMessage());

                } catch (IOException e) {
                    error(e, R.string.error_cre_stream);

                } catch (Exception e) {
                    error(e, R.string.error_write_stream);
                }
            }
        });
    }

    /**
     * Unlike error, this keeps the printer open, for failures caused by the bill's data rather
     * than the device.
     */
    private void warning(Exception e, int stringId) {
        afterPrintHandler.sendEmptyMessage(0);
        Logger.error(e);
        Core.showToastLong(stringId, 0);
    }

    private void error(Exception e, int stringId) {
        afterPrintHandler.sendEmptyMessage(0);
        close();
        Logger.error(e);
        Core.showToastLong(stringId, 0);
    }

    private void error(Exception e, String errorMsg) {
        afterPrintHandler.sendEmptyMessage(0);
        close();
        Logger.error(e);
        Core.showToastLong(errorMsg, 0);
    }

    /**
     * Synchronized because it can be called both from the preference listener and from the
     * background print thread.
     */
    private synchronized void close() {
        try {
            if (printer != null)
                printer.close();
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * The dialog is shown on the calling thread and the invoker runs on a new thread. Any
     * exception the invoker lets escape is only logged, and the dialog is always dismissed in
     * finally.
     */
    static void invokeHelper(final Activity activity, int actionMsgId, final MethodInvoker invoker) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(actionMsgId) + "\n" + activity.getString(R.string.waitMessage));
        dialog.setCancelable(true);
        // Returning true consumes every key, including Back, so the dialog cannot be dismissed by
        // keys despite setCancelable(true).
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return true;
            }
        });
        dialog.show();
        // Registered with CommonAct screens so that screen can track the open dialog.
        if (activity instanceof CommonAct)
            ((CommonAct) activity).setAlertDialog(dialog);
        new Thread(new Runnable() {
            public void run() {
                try {
                    invoker.invoke();
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    dialog.dismiss();
                }
            }
        }).start();
    }

    public interface MethodInvoker {
        public void invoke() throws IOException;
    }
}
