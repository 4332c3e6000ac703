/*
 * Lists the cars held by the reservation storage singleton and hands a tapped car to the storage's
 * reserve call. The row whose car id equals the storage's reserved car id is captioned with the
 * s_car_reserved string. The list scaffolding (caption, row layout, empty text, count and item
 * lookup) is supplied to the base list activity through the overrides. While the activity exists,
 * its update method is the storage's listener, so the storage can trigger a redraw when its data
 * changes.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Cars.Car;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;

/**
 * Car reservation: a tap reserves the car or cancels the reservation
 */
public class ReservationCarAct extends CommonListAct {

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, ReservationCarAct.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy, so the storage keeps no reference to a destroyed activity.
        ReservationCarStorage.INSTANCE.setUpdateListener(this::update);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReservationCarStorage.INSTANCE.setUpdateListener(null);
    }

    @Override
    protected Object getListItem(int position) {
        // The position indexes the storage's current list directly, and getListCount reads the
        // same list, so a count and a later get must see the same contents.
        return ReservationCarStorage.INSTANCE.getCars().get(position);
    }

    @Override
    protected void configureView(int position, View view) {
        Car car = (Car) getListItem(position);
        ((TextView) view.findViewById(R.id.text)).setText(car.id == ReservationCarStorage.INSTANCE.getReservedCarId()
                ? getString(R.string.s_car_reserved, car.toString()) : car.toString());
    }

    @Override
    protected int getListCount() {
        return ReservationCarStorage.INSTANCE.getCars().size();
    }

    @Override
    protected void onClickItem(int position, View view) {
        // The storage chooses between reserving and cancelling; the redraw comes through the
        // listener set in onCreate, not from here.
        ReservationCarStorage.INSTANCE.reserve((Car) getListItem(position));
    }

    @Override
    protected int getCaptionResource() {
        return R.string.menu_car_reservation;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.simple_list_1row;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_no_cars;
    }
}
