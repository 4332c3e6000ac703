/*
 * Lays out one button per crew state in a grid of rows: two columns when the display rotation is 0
 * or 180 degrees, and three otherwise. setList stores the states and the listener and rebuilds the
 * grid. create fixes the column count and puts a vertical container inside this row, and update
 * calls it the first time it is needed. startAdding, addButton and finishAdding share currentRow
 * and btnCount, so they must run in that order on each rebuild.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.CrewState;

public class CrewStateList extends TableRow {

    private TableRow currentRow = null;
    private int colCount = 2;
    private int btnCount = 0;

    private ArrayList<CrewState> items = null;
    private OnClickListener onClickListener = null;
    private LinearLayout linearLayout;


    public CrewStateList(Context context) {
        super(context);
    }

    public CrewStateList(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    public void setList(ArrayList<CrewState> state,
                        OnClickListener listener) {
        onClickListener = listener;
        items = state;
        update();
    }

    @SuppressWarnings("SameParameterValue")
    private TableRow.LayoutParams getTableRowLayoutParams() {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1f;
        return layoutParams;
    }

    /**
     * Each button gets 8 dp margins on the left, right and top, converted to pixels for the
     * current display density. Weight 1 makes the buttons in a row share its width equally.
     */
    private TableRow.LayoutParams getButtonLayoutParams() {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1f;

        Resources r = getContext().getResources();
        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics()));
        layoutParams.leftMargin = px;
        layoutParams.rightMargin = px;
        layoutParams.topMargin = px;
        return layoutParams;
    }

    /**
     * The column count is read only here, so after a rotation the grid keeps its old column count
     * until create is called again.
     */
    public void create() {
        setDisplayParams();

        removeAllViews();

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(linearLayout, layoutParams);
    }

    private void setDisplayParams() {
        int orientation = Surface.ROTATION_0;
        WindowManager windowManager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));

        if (windowManager != null)
            orientation = windowManager.getDefaultDisplay().getRotation();

        colCount = ((orientation == Surface.ROTATION_0) || (orientation == Surface.ROTATION_180)) ? 2 : 3;
    }

    private void update() {

        // Nothing is drawn until setList has supplied states.
        if (items == null) return;

        if (linearLayout == null) {
            create();
        }

        startAdding();

        for (CrewState item : items) {

            // "Дом" не используем
            if (ServerSettings.getCanReturnHome() && item.name.equalsIgnoreCase(Core.getString(R.string.s_home_state_name)))
                continue;

            // Each button copies the list's enabled state at this moment, so toggling enabled
            // afterwards does not reach the buttons until the next setList.
            SimpleButton btn = createButton(item);
            btn.setEnabled(isEnabled());

            if (getContext() != null && getContext().getResources() != null) {
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(Preferences.getSingleDescriptionTextSize()));
            }
            addButton(btn);
        }

        finishAdding();
    }

    private void startAdding() {
        TableRow tr = new TableRow(getContext());
        LayoutParams layoutParams = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The first child of the container is an empty row with weight 10, added before any button
        // rows.
        layoutParams.weight = 10f;

        linearLayout.removeAllViews();
        linearLayout.addView(tr, layoutParams);

        currentRow = null;
        btnCount = 0;
    }

    private void finishAdding() {
        // Pads the last row with invisible placeholder buttons so its buttons keep the width of
        // those in full rows. For example, 5 states in 3 columns give 5 % 3 = 2, so 3 - 2 = 1
        // placeholder is added. INVISIBLE, unlike GONE, keeps the space.
        int emptyBtn = btnCount % colCount;

        if ((emptyBtn != 0) && (btnCount % colCount != 0)) {

            emptyBtn = colCount - (btnCount % colCount);
            for (int i = 0; i < emptyBtn; i++) {
                SimpleButton btn = createButton(null);
                btn.setVisibility(INVISIBLE);
                addButton(btn);
            }
        }
    }

    private void addButton(SimpleButton button) {
        // A new row starts whenever the count is a multiple of the column count: with 3 columns,
        // buttons 0, 3 and 6 each open a row.
        if ((btnCount == 0) || ((btnCount % colCount) == 0))
            addRow();

        currentRow.addView(button, getButtonLayoutParams());
        btnCount++;
    }

    private void addRow() {
        currentRow = new TableRow(getContext());
        linearLayout.addView(currentRow, getTableRowLayoutParams());
    }

    private SimpleButton createButton(CrewState item) {
        SimpleButton btn = new SimpleButton(getContext(), null, R.attr.shape_button);
        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sel_rounding_button_green));
        // The CrewState is stored as the tag, so the one shared listener can read it from the
        // pressed view. Placeholders carry a null tag and empty text.
        btn.setTag(item);
        btn.setText(item != null ? item.name : "");

        if (onClickListener != null) {
            btn.setOnClickListener(onClickListener);
        }
        return btn;
    }
}
