/*
 * A button that shows a parking spot as two centered lines of text drawn by hand: the spot's name
 * above and a status string below. updateParkingItem picks the status text and background tint
 * from the item and from Core's current parking id and queue position. onDraw then shrinks both
 * lines to fit the button. Clicks are throttled across all instances through one shared timestamp.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;

public class ParkButton extends AppCompatButton {
    private Paint paint;
    /**
     * Both strings start empty so onDraw can measure and draw before any item is set; onDraw
     * shortens parkName in place.
     */
    private String parkName = "";
    private String parkStat = "";
    private boolean isCurrentParkingItem = false;
    /**
     * Static, so the 500 ms click throttle is shared by every ParkButton: a click on one button
     * blocks clicks on any other for that time.
     */
    private static long lastClickTime = 0;
    /**
     * Set only by the four-argument constructor; updateParkingItem changes the tag and texts but
     * not this field, so getParkingItem keeps returning the item given at construction.
     */
    private ParkingItem parkingItem;

    public ParkButton(Context context) {
        super(context);
        init();
    }

    public ParkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ParkButton(Context context, ParkingItem parkItem, boolean isCurrentParking) {
        this(context);
        init();
        this.isCurrentParkingItem = isCurrentParking;
        this.parkingItem = parkItem;
        updateParkingItem(parkItem);
    }

    /**
     * The item is stored as the view's tag. Then one of three cases picks the status text and
     * tint: current parking with a queue position, current parking without one, or another
     * parking.
     */
    public void updateParkingItem(ParkingItem parkItem) {
        setTag(parkItem);
        this.parkName = parkItem.name;
        if (Core.getCurrentParkingId() == parkItem.id) { // текущая стоянка
            if (Core.getInstance().getMyParkingPosition() != -1) { // в машине находится, выведем номер очереди
                // Example: position 3 gives a status starting with "3#"; -1 means no position and
                // takes the else branch.
                parkStat = Core.getInstance().getMyParkingPosition() + "#" + parkItem.getTextForParkButton();
                setParkColor(Enums.ParkColor.CurrentPark);
            } else {
                parkStat = parkItem.getTextForParkButton();
                setParkColor(Enums.ParkColor.HasOrdersAndCars);
            }
        } else {
            parkStat = parkItem.getTextForParkButton();
            //Стоянка не текущая
            if (parkItem.orders.length > 0 && parkItem.carsCount == 0) {
                // Checked before the general orders case, so an item with orders and no cars
                // always gets this tint.
                setParkColor(Enums.ParkColor.HasOrdersNoCars);
            } else if (parkItem.orders.length > 0) {
                setParkColor(Enums.ParkColor.HasOrdersAndCars);
            } else {
                setParkColor(Enums.ParkColor.NoOrders);
            }
        }
    }

    /**
     * Reloads the configured drawable first, so each call starts from a fresh background rather
     * than the previous tint. On KitKat and older the tint replaces the whole background with a
     * plain color resource; newer versions lay the color over the drawable with an OVERLAY filter.
     */
    public void setParkColor(Enums.ParkColor color) {
        setBackgroundResource(Preferences.getParkDrawable());
        switch (color) {
            case HasOrdersAndCars:
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    setBackgroundResource(R.color.yellow_button);
                else
                    getBackground().setColorFilter(getResources().getColor(R.color.yellow_button), PorterDuff.Mode.OVERLAY);
                break;
            case HasOrdersNoCars:
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    setBackgroundResource(R.color.green_button);
                else
                    getBackground().setColorFilter(getResources().getColor(R.color.green_button), PorterDuff.Mode.OVERLAY);
                break;
            case NoOrders:
            case NoParking:
                // No orders and no parking use a transparent overlay on every version, leaving the
                // drawable as configured.
                getBackground().setColorFilter(getResources().getColor(R.color.transparent), PorterDuff.Mode.OVERLAY);
                break;
            // CurrentPark and any value not listed above end up blue.
            default:
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    setBackgroundResource(R.color.blue_button);
                else
                    getBackground().setColorFilter(getResources().getColor(R.color.blue_button), PorterDuff.Mode.OVERLAY);
                break;
        }

        refreshDrawableState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // The clip set below is undone by restore at the end of the method.
        canvas.save();

        Rect bound = canvas.getClipBounds(); //прямоугольник, в который вписан текст
        // The width is taken again after left moves, so a 200 px clip loses 10 px on the left,
        // then 190/20 = 9 px on the right, leaving 181 px.
        bound.left += bound.width() / 20; // 5%
        bound.right -= bound.width() / 20; // 5%
        canvas.clipRect(bound);
        // The name is a quarter of the height with the normal font theme and a third otherwise,
        // e.g. 30 or 40 px for a 120 px button.
        int divider = (Preferences.isNormFontTheme()) ? 4 : 3;
        paint.setTextSize(height / divider);
        paint.setTypeface(Typeface.DEFAULT);
        // The cut is stored back into parkName, so it persists across redraws. In portrait, a
        // 15-character name becomes its first 10 characters plus "..", 12 in all, which no longer
        // passes the length check. In landscape only names over 20 characters are cut, to 18 plus
        // "..".
        if (this.parkName.length() > 12) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.parkName = this.parkName.substring(0, 10) + "..";
            } else if (this.parkName.length() > 20 && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.parkName = this.parkName.substring(0, 18) + "..";
            }
        }
        //Меняем размер текста для длинного имени стоянки
        if (paint.measureText(parkName) >= bound.width()) {
            // The step is a fixed fraction of the starting size, about 3.5 px for a 40 px start.
            // Shrinking stops once the text fits, once the size is 10 or less, or when one more
            // step would reach zero.
            float changeStep = paint.getTextSize() / 11.3f;
            while (paint.measureText(parkName) >= bound.width() && paint.getTextSize() > 10 && !(paint.getTextSize() - changeStep <= 0))
                paint.setTextSize(paint.getTextSize() - changeStep);
        }
        // With Align.CENTER, x is the text's center. The baseline sits at height/2 - height/5,
        // e.g. 60 - 24 = 36 px in a 120 px button.
        canvas.drawText(parkName, width / 2, (height / 2) - (height / 5), paint);

        // The status line is bold at half the height and shrinks by the same rule as the name.
        paint.setTextSize(height / 2);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        if (paint.measureText(parkStat) >= bound.width()) {
            float changeStep = paint.getTextSize() / 11.3f;
            while (paint.measureText(parkStat) >= bound.width() && paint.getTextSize() > 10 && !(paint.getTextSize() - changeStep <= 0))
                paint.setTextSize(paint.getTextSize() - changeStep);
        }
        // Baseline at height - height/5, e.g. 96 px for a 120 px button.
        canvas.drawText(parkStat, width / 2, height - (height / 5), paint);

        canvas.restore();
    }

    /**
     * Text color and background come from Preferences; setParkColor later reloads the background
     * and tints it.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(getResources().getColor(Preferences.getParkColor()));
        setBackgroundResource(Preferences.getParkDrawable());
    }

    @Override
    public boolean performClick() {
        // Example: a click at 1000 ms uptime passes; a second at 1300 ms is only 300 ms later, not
        // over 500, so it returns false without firing the listener.
        if (SystemClock.uptimeMillis() - lastClickTime > 500) {
            lastClickTime = SystemClock.uptimeMillis();
            return super.performClick();
        } else
            return false;
    }

    public ParkingItem getParkingItem() {
        return this.parkingItem;
    }
}
