/*
 * Lists the crews of the park chosen in Core, supplying the item, count, click and resource
 * callbacks that CommonListAct uses. While resumed, a timer sends a park info request every 5
 * seconds if the server connection is up. Network then messages the registered handler, which
 * calls update to redraw from Core.getParkingCrews(). Tapping a crew opens a driver chat with its
 * name when server settings allow driver messages.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.misc.TMDriverClasses;

public class CrewsListAct extends CommonListAct {
    // Requests the park's crew list every 5 seconds while connected
    private EverySecTimer timer = new EverySecTimer(5 * 1000) {
        @Override
        public void onTick() {
            if (Network.getInstance().isConnectionServer()) {
                Network.getInstance().sendParkInfoReq(Core.getCrewsListParkId());
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler registers itself again on every message before redrawing, so it stays the
        // receiver after any other registration.
        Network.getInstance().setParkingCrewsHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Network.getInstance().setParkingCrewsHandler(this);
                update();
            }
        });
    }

    protected Object getListItem(int position) {
        // Returns null when there is no list or the position is out of range. With 3 crews,
        // positions 0 to 2 return items, while 3 or -1 return null.
        return (Core.getParkingCrews() != null && position >= 0 && position < Core.getParkingCrews().size()) ?
                Core.getParkingCrews().get(position) : null;
    }

    protected void configureView(int position, View view) {
        TMDriverClasses.CarListItem carListItem = (TMDriverClasses.CarListItem) getListItem(position);
        if (carListItem != null) {
            ((TextView) view.findViewById(R.id.text)).setText(carListItem.toString());
        }
    }

    protected int getListCount() {
        return (Core.getParkingCrews() != null) ? Core.getParkingCrews().size() : 0;
    }

    protected void onClickItem(int position, View view) {
        TMDriverClasses.CarListItem carListItem = (TMDriverClasses.CarListItem) getListItem(position);
        // Taps do nothing unless driver messages are enabled in the server settings.
        if (carListItem != null && ServerSettings.isDriverMessages()) {
            DrvMessages.showDriverChat(this, carListItem.name);
        }
    }

    protected void onResume() {
        super.onResume();
        timer.start();
    }

    protected void onPause() {
        super.onPause();
        // Polling stops while paused, but the handler is cleared only when finishing, so a paused
        // activity that is still alive keeps receiving updates.
        timer.stop();

        if (isFinishing()) {
            Network.getInstance().setParkingCrewsHandler(null);
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        update();
    }

    /**
     * Returns false, without logging, when the activity cannot be started.
     */
    public static boolean show(Context context) {
        try {
            Intent intent = new Intent(context, CrewsListAct.class);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
        }
        return false;
    }

    protected int getCaptionResource() {
        return R.string.s_crews_from_park;
    }

    protected int getRowLayoutResource() {
        return R.layout.simple_list_1row;
    }

    protected int getTextNotDataResource() {
        return R.string.s_no_crews;
    }
}
