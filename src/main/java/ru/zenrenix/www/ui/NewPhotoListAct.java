/*
 * Lists the photo inspection tasks from PhotoStorage, each row with its status icon, name and
 * status text; a tap opens PhotoDialogAct for that task's id. While resumed, the screen is
 * PhotoStorage's listener for both the whole list and single tasks. A whole-list update also shows
 * or hides the warning text from PhotoStorage.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Photo.PhotoTask;
import ru.zenrenix.www.interfaces.UpdateRowListener;
import ru.zenrenix.www.ui.delegates.ToolbarDelegate;

/**
 * The photo inspection: the angles to shoot, each with its state; a row opens its photo.
 */
public class NewPhotoListAct extends CommonListAct implements UpdateRowListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title goes into the layout's own toolbar.
        new ToolbarDelegate(this, R.id.centered_toolbar).setTitle(R.string.menu_photo_inspection);
    }

    @Override
    protected int getContentView() {
        // This layout has to hold the linearLayout ListView that CommonListAct needs; the warning
        // view is optional, since setViewVisibility skips a missing view.
        return R.layout.photo_list;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_photo_task;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.photo_no_tasks;
    }

    @Override
    protected Object getListItem(int position) {
        return PhotoStorage.getInstance().getTasksList().get(position);
    }

    @Override
    protected int getListCount() {
        return PhotoStorage.getInstance().getTasksList().size();
    }

    @Override
    protected void configureView(int position, View row) {
        PhotoTask task = (PhotoTask) getListItem(position);
        ((ImageView) row.findViewById(R.id.imageView)).setImageResource(task.getStatusIcon());
        ((TextView) row.findViewById(R.id.tv_text)).setText(task.getName());
        ((TextView) row.findViewById(R.id.tv_info)).setText(task.getStatusText());
    }

    @Override
    protected void onClickItem(int position, View row) {
        // Only the task id is passed; the dialog screen finds the task by it.
        PhotoDialogAct.show(this, ((PhotoTask) getListItem(position)).getId());
    }

    @Override
    protected void onResume() {
        // The listener is set before super.onResume, which calls update(), so the first refresh
        // already runs with the listener in place.
        PhotoStorage.getInstance().setListener(this, this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so storage no longer calls a screen that is not in front.
        PhotoStorage.getInstance().setListener(null, null);
    }

    @Override
    public void update() {
        // The rows are refreshed first, then the warning is shown or hidden.
        super.update();
        boolean need = PhotoStorage.getInstance().isNeedPlanOrExpress();
        setViewVisibility(R.id.tv_warning, need);
        if (need)
            setTextInTextView(R.id.tv_warning, PhotoStorage.getInstance().getTextForWarning(this));
    }

    @Override
    public void updateRow(PhotoTask task) {
        // A change in one task redraws the list through the adapter; the warning is not checked
        // again here.
        super.update();
    }

    /**
     * Returns false when the screen cannot be started.
     */
    public static boolean show(Context context) {
        try {
            context.startActivity(new Intent(context, NewPhotoListAct.class));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
