/*
 * Shows either a single styled button or a plain text label. setButton and setText only store the
 * text, background drawable and click listener; update() applies them, showing the button when a
 * listener is set and the label otherwise. onViewCreated calls update(), so configuration set
 * before the view exists is applied then, while later changes need another update() call.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.view.SimpleButton;

public class OneButtonFragment extends CommonFragment implements UpdateListener{
    private SimpleButton button;
    private TextView text;

    private View.OnClickListener onClickListener = null;
    /**
     * Defaults give an empty label with no button until a setter is called.
     */
    private String viewText = "";
    private int drawable = 0;


    public void setButton(String text, int drawable, View.OnClickListener listener) {
        this.viewText = text;
        this.drawable = drawable;
        this.onClickListener = listener;
    }

    public void setText(String text) {
        this.viewText = text;
        // Clearing the listener is what makes update() switch to the text-only layout.
        this.drawable = 0;
        this.onClickListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one_button, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        button = view.findViewById(R.id.button);
        text = view.findViewById(R.id.tv_text);

        update();
    }

    @Override
    public void update() {
        if (onClickListener != null) {
            // The label gets one space of padding on each side, e.g. "Start" becomes " Start ".
            String buttonName = " " + viewText + " ";

            button.setText(buttonName);
            button.setEnabled(true);
            // API 21+ needs the theme-aware getDrawable; older versions use setBackgroundResource
            // with the same id.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (getContext() != null && getContext().getResources() != null)
                    button.setBackground(getContext().getResources().getDrawable(drawable, getContext().getTheme()));
            } else {
                button.setBackgroundResource(drawable);
            }

            button.setOnClickListener(onClickListener);

            button.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            text.setText(viewText);

            button.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }
        // The text size is applied in both modes, even when the button is hidden.
        if (getContext() != null && getContext().getResources() != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(Preferences.getSingleDescriptionTextSize()));
        }
    }
}
