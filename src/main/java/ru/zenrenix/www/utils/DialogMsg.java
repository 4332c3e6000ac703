/*
 * Builds AlertDialogs on one context for a question, a choice from a list and text input. Each
 * dialog reads the cancelable flag when it is shown, so setCancelableBuilder must be called before
 * the show method. The two spinner variants share one private path that adds the cancel button,
 * cancel handling and item taps.
 */
package ru.zenrenix.www.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListAdapter;

/**
 * Dialogs: question, choice from a list, text input. Cancelling (by a button or "back") tells
 * the listener false.
 */
public class DialogMsg {
    private final Context context;
    /**
     * Persists on the instance and applies to every later dialog.
     */
    private boolean cancelable = true;

    public DialogMsg(Context context) {
        this.context = context;
    }

    public interface IDialogQuestionListener {
        void onResult(boolean ok);
    }

    /**
     * ok: item index chosen; return true to close the dialog
     */
    public interface IDialogSpinnerListener {
        boolean onResult(boolean ok, int index);
    }

    public interface IDialogEditListener {
        void onResult(boolean ok, String text);
    }

    /**
     * Whether "back" or a touch outside it can close the dialog
     */
    public void setCancelableBuilder(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void showMessageWithOkAndCancel(int titleId, String message, IDialogQuestionListener listener) {
        // The positive button uses the system "OK" label.
        showMessageWithOkAndCancel(titleId, message, android.R.string.ok, listener);
    }

    public void showMessageWithOkAndCancel(int titleId, String message, int okId, IDialogQuestionListener listener) {
        // The cancel button and a cancel by back or an outside touch both report false, so the
        // listener gets one answer per outcome.
        new AlertDialog.Builder(context).setTitle(titleId).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(okId, (d, w) -> listener.onResult(true))
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onResult(false))
                .setOnCancelListener(d -> listener.onResult(false))
                .show();
    }

    public void showSpinner(int titleId, String[] items, int selected, IDialogSpinnerListener listener) {
        showSpinner(new AlertDialog.Builder(context).setTitle(titleId)
                .setSingleChoiceItems(items, selected, null), listener);
    }

    public void showSpinner(String title, ListAdapter adapter, IDialogSpinnerListener listener) {
        // -1 leaves no item preselected.
        showSpinner(new AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(adapter, -1, null), listener);
    }

    private void showSpinner(AlertDialog.Builder builder, IDialogSpinnerListener listener) {
        AlertDialog dialog = builder.setCancelable(cancelable)
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onResult(false, -1))
                .setOnCancelListener(d -> listener.onResult(false, -1))
                .show();
        // Set after show, once the dialog has built its list; it takes over item taps.
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            // The listener decides: true closes the dialog, false keeps it open. Cancelling
            // reports index -1.
            if (listener.onResult(true, position)) dialog.dismiss();
        });
    }

    /**
     * Decimal number input
     */
    public void showEditNumDec(String title, String text, IDialogEditListener listener) {
        // Number input accepts decimals and has no hint.
        showEdit(title, text, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, listener);
    }

    public void showEditText(String title, String text, String hint, IDialogEditListener listener) {
        showEdit(title, text, hint, InputType.TYPE_CLASS_TEXT, listener);
    }

    private void showEdit(String title, String text, String hint, int inputType, IDialogEditListener listener) {
        // A new EditText per dialog; its text is read only when OK is tapped, and cancelling
        // reports an empty string.
        EditText edit = new EditText(context);
        edit.setInputType(inputType);
        edit.setText(text);
        edit.setHint(hint);
        new AlertDialog.Builder(context).setTitle(title).setView(edit).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (d, w) -> listener.onResult(true, edit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onResult(false, ""))
                .setOnCancelListener(d -> listener.onResult(false, ""))
                .show();
    }
}
