/*
 * Base for list screens: a subclass supplies the row count, the items, the filling of a row and
 * the reaction to a tap. onCreate must run first, because it sets the layout and caption and
 * builds a BaseAdapter that only forwards to those four methods. update() makes the adapter ask
 * them again, and onResume calls it so data changed while the screen was hidden shows up.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * List screen. The layout (getContentView) holds a ListView linearLayout and, optionally, a text
 * tv_no_data, visible while the list is empty; rows are created from getRowLayoutResource and
 * filled in configureView.
 */
public abstract class CommonListAct extends CommonAct implements UpdateListener {
    /**
     * Both are set in onCreate; update() and setTranscriptMode() need them, so they must not be
     * called before it.
     */
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Called for positions 0 to getListCount() - 1.
     */
    protected abstract Object getListItem(int position);

    protected abstract int getListCount();

    /**
     * Rows are reused by the adapter, so this must set every field of the row; anything it leaves
     * alone keeps the text of an earlier item.
     */
    protected abstract void configureView(int position, View row);

    protected abstract void onClickItem(int position, View row);

    /**
     * Any layout returned here must hold a ListView with id linearLayout, or onCreate fails when
     * it sets the adapter.
     */
    protected int getContentView() {
        return R.layout.simple_list;
    }

    protected int getRowLayoutResource() {
        return R.layout.simple_list_row;
    }

    /**
     * Caption; 0: set via setCaption
     */
    protected int getCaptionResource() {
        // With 0, onCreate sets no caption and the subclass calls setCaption itself.
        return 0;
    }

    protected int getTextNotDataResource() {
        return R.string.s_no_data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        if (getCaptionResource() != 0)
            setCaption(getString(getCaptionResource()));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getListCount();
            }

            @Override
            public Object getItem(int position) {
                return getListItem(position);
            }

            @Override
            public long getItemId(int position) {
                // The item id is just the position; nothing uses stable ids.
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null)
                    row = getLayoutInflater().inflate(getRowLayoutResource(), parent, false);
                configureView(position, row);
                return row;
            }
        };
        listView = findViewById(R.id.linearLayout);
        listView.setAdapter(adapter);
        // The tapped position is passed on unchanged, with no header offset, because this list has
        // no header.
        listView.setOnItemClickListener((parent, row, position, id) -> onClickItem(position, row));
        TextView noData = findViewById(R.id.tv_no_data);
        // The no-data text is optional: when the layout lacks it, an empty list just shows
        // nothing.
        if (noData != null) {
            noData.setText(getTextNotDataResource());
            listView.setEmptyView(noData);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    /**
     * Reread the list
     */
    @Override
    public void update() {
        // The adapter rereads getListCount() and redraws the visible rows through configureView.
        adapter.notifyDataSetChanged();
    }

    public void setCaption(String caption) {
        // The caption is the window title.
        setTitle(caption);
    }

    /**
     * The list is always scrolled to the last row
     */
    protected void setTranscriptMode() {
        // Together with stacking from the bottom, new rows keep the last row in view and a short
        // list sits at the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);
    }
}
