/*
 * A dialog body that shows one road event: an icon, a title, an optional finish time and a
 * description, plus a close icon that cancels the surrounding dialog. set stores the event and
 * rebuilds the content from the road_event_info layout.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventInfo;

public class RoadEventInfoView extends DialogView {
    protected RoadEventInfo info;

    public RoadEventInfoView(Context context) {
        super(context);
    }

    public RoadEventInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoadEventInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * addData dereferences info, so it must run only after the field is set here.
     */
    public void set(RoadEventInfo roadEventInfo) {
        this.info = roadEventInfo;
        this.addData();
    }

    protected void addData() {
        // Clears earlier content so repeated calls to set replace the event instead of stacking
        // views.
        removeAllViews();

        final View view = inflate(getContext(), R.layout.road_event_info, null);
        ((ImageView) view.findViewById(R.id.image_road_event)).setImageResource(info.getIconResId());
        ((TextView) view.findViewById(R.id.tv_title)).setText(info.getTitle());
        ((TextView) view.findViewById(ru.taxi.id2788.R.id.tv_time)).setText(info.getFinishTime(getContext()));
        // GONE rather than INVISIBLE, so a hidden time takes no space.
        view.findViewById(ru.taxi.id2788.R.id.tv_time).setVisibility(info.isVisibleFinishTime() ? VISIBLE : GONE);
        ((TextView) view.findViewById(ru.taxi.id2788.R.id.tv_description)).setText(info.getDescription());

        view.findViewById(R.id.image_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // alertDialog is held by DialogView; when none is held, the click does nothing.
                if (alertDialog != null)
                    alertDialog.cancel();
            }
        });

        addView(view, createLayoutParams());
    }
}
