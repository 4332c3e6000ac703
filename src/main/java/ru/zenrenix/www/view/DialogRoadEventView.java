/*
 * Dialog body for reporting a road event. The user picks an event type from a horizontal list and
 * types a comment, and getInfo packs the chosen type id, the comment and the route point into a
 * NewRoadEvent. set only stores the types and the point. The content is built when the view is
 * attached to a window, and only if there is at least one type and the point has coordinates. The
 * dialog's selected id is updated by the adapter's click callback, while the adapter keeps its own
 * copy to draw the highlight.
 */
package ru.zenrenix.www.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.RoadEvent.NewRoadEvent;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventType;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventTypes;
import ru.zenrenix.www.misc.RoutePoint;

public class DialogRoadEventView extends DialogView {

    private RoutePoint point = null;
    private RoadEventTypes types = null;
    private EditText editText;

    private int selectTypeId = -1;

    public DialogRoadEventView(Context context) {
        super(context);
    }

    public DialogRoadEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogRoadEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * typeId stays -1 when no type was tapped. editText is assigned only by addData, so this needs
     * the content to have been built on attach.
     */
    public NewRoadEvent getInfo(){
        NewRoadEvent result = new NewRoadEvent();
        result.typeId = selectTypeId;
        result.comment = editText.getText().toString();
        result.point = point;
        return result;
    }

    public void set(RoadEventTypes types, RoutePoint point){
        this.point = point;
        this.types = types;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if ((types != null) && (!types.isEmpty()) && (!point.isEmptyCoords()))
            addData(types);
    }

    protected void addData(RoadEventTypes types) {
        // Replaces whatever the view held. Attaching again therefore rebuilds the content with a
        // fresh adapter and no highlighted row, while the dialog's own selectTypeId keeps its
        // previous value.
        removeAllViews();

        @SuppressLint("InflateParams")
        View content = inflate(getContext(), R.layout.dialog_road_event, null);

        editText = content.findViewById(R.id.edit_comment);

        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        DialogRoadEventAdapter adapter = new DialogRoadEventAdapter(getContext(), types);
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int id) {
                selectTypeId = id;
            }
        });
        recyclerView.setAdapter(adapter);

        addView(content, createLayoutParams());
    }

    private static class DialogRoadEventAdapter extends RecyclerView.Adapter<DialogRoadEventAdapter.ViewHolder> {
        private int selectTypeId = -1;
        private RoadEventTypes types;
        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;

        // data is passed into the constructor
        DialogRoadEventAdapter(Context context, RoadEventTypes types) {
            this.mInflater = LayoutInflater.from(context);
            this.types = types;
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.row_road_event_type, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the views in each row
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RoadEventType item = types.get(position);

            if (item != null) {
                // Comparing type ids rather than positions keeps the highlight tied to the tapped
                // type.
                boolean isSelect = this.selectTypeId == item.getId();

                holder.typeId = item.getId();
                holder.imageView.setImageResource(item.getResIconId());
                holder.textView.setText(item.getText());
                holder.textView.setSelected(isSelect);
                holder.itemView.setBackgroundResource(isSelect ? R.drawable.sel_row_blue : Preferences.getSelRow());
            }
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return types != null ? types.size() : 0;
        }

        // get type id for position in list
        @Override
        public long getItemId(int position) {
            // Positions outside the list return -1 instead of throwing.
            return (position > -1) && (position < types.size()) ? types.get(position).getId() : -1;
        }

        // stores and recycles views as they are scrolled off screen
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Holds the id bound in onBindViewHolder, so a click reports the type currently shown
             * in this row even after the holder is recycled.
             */
            int typeId = -1;
            TextView textView;
            AppCompatImageView imageView;

            ViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.icon);
                textView = view.findViewById(R.id.text);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Records the tap in the adapter and forwards the id to the dialog. It then
                // rebinds every row, so the old selection loses its highlight and the new one
                // gains it.
                selectTypeId = typeId;
                if (mClickListener != null) mClickListener.onItemClick(typeId);
                notifyDataSetChanged();
            }
        }


        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

    }

    /**
     * Callback from the adapter to the dialog that carries the tapped type id.
     */
    interface ItemClickListener {
        void onItemClick(int id);
    }
}
