/*
 * Drives the photo inspection of the car. The Before method logs in, starts shift 1, waits for the
 * parking fragment, then has the server demand a plan inspection for 101 and waits for Home's
 * photo exam child. Tests open NewPhotoListAct and PhotoDialogAct from recorded or hand-made
 * intents and shoot angles through the fixture's shoot helper. They read the PhotoStorage
 * singleton, which the app shares, to check each angle's state. The last test sends all five
 * angles, then has the dispatcher confirm and checks that orders open again.
 */
package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.homeChild;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.item;
import static ru.zenrenix.www.DispatchFixture.menuRow;
import static ru.zenrenix.www.DispatchFixture.shoot;
import static ru.zenrenix.www.DispatchFixture.tap;
import static ru.zenrenix.www.DispatchFixture.text;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import ru.zenrenix.www.DispatchFixture;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Photo.PhotoTask;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.view.MainNavigationPanel;

/**
 * The photo inspection of the car, from the app's start against the dispatch stand-in: due, each
 * angle shot, the photos uploaded in parts until the dispatcher passes them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoInspectionTest {
    @Rule
    public DispatchFixture fixture = new DispatchFixture();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same PhotoStorage instance the screens use, so task states they change can be read here.
     */
    private final PhotoStorage photos = PhotoStorage.getInstance();
    private MainActivity main;

    /** Launched, on shift, when the dispatcher demands a plan inspection. */
    @Before
    public void planInspectionDue() {
        // Camera and storage are granted before launch; photoDialogClosesOnDeniedCameraAndLostTask
        // denies the camera again for its own case.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = fixture.launchLoggedIn();
        ShiftManager.startShift(1);
        waitUntil(() -> homeChild(main, "FRAGMENT_PARK") != null);
        // The inspection is demanded only once the parking fragment is showing, so the wait below
        // sees Home switch to TAG_PHOTO_EXAM.
        fixture.command("photo plan 101");
        waitUntil(() -> homeChild(main, "TAG_PHOTO_EXAM") != null);
    }

    /** The list of angles, opened by Home's "start photo". */
    private ActivityController<NewPhotoListAct> photoList() {
        homeChild(main, "TAG_PHOTO_EXAM").getView().findViewById(R.id.button).performClick();
        // main's controller is paused as the list comes to the front; uploadInPartsUntilPassed
        // resumes it to return to Home.
        fixture.controller.pause();
        return Robolectric.buildActivity(NewPhotoListAct.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void inspectionDue() {
        TextView start = homeChild(main, "TAG_PHOTO_EXAM").getView().findViewById(R.id.button);
        assertEquals(app.getString(R.string.s_start_photo), start.getText().toString().trim());
        // While the inspection is due, the orders tab is disabled.
        assertFalse(item(main.navigationPanel, MainNavigationPanel.ORDERS).isEnabled());
        tap(main.navigationPanel, MainNavigationPanel.MENU);
        View row = menuRow(R.string.menu_photo_inspection);
        // The menu row's text is the title, a line break, then s_need_to_pass in parentheses.
        assertEquals(app.getString(R.string.menu_photo_inspection) + "\n(" + app.getString(R.string.s_need_to_pass) + ")", text(row, R.id.text));
        assertTrue(row.isShown());

        row.performClick(); // the row opens the list too
        Activity list = Robolectric.buildActivity(NewPhotoListAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.s_need_to_pass_type, app.getString(R.string.s_type_plane)),
                ((TextView) list.findViewById(R.id.tv_warning)).getText().toString());
        // Five angles are listed, the same count uploadInPartsUntilPassed shoots.
        assertEquals(5, ((ListView) list.findViewById(R.id.linearLayout)).getCount());
    }

    @Test
    public void shootAngle() throws IOException {
        Activity list = photoList().get();
        // Row 1 opens the task with id 2, whose dialog title is Сзади.
        shadowOf((ListView) list.findViewById(R.id.linearLayout)).performItemClick(1);
        // shoot delivers a 5000-byte photo and returns the dialog, after which the task is valid
        // and the send button is visible.
        PhotoDialogAct dialog = shoot(list, 5000);
        PhotoTask task = photos.getTaskByID(2);
        assertEquals("Сзади", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(task.isValid());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_send).getVisibility());

        // shot again, but the camera app is left without a photo: the angle waits to be shot
        dialog.findViewById(R.id.btn_remake).performClick();
        // The retake comes back RESULT_CANCELED with no data: the dialog finishes, and the task
        // loses its photo and shows ic_photo again.
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialog.isFinishing());
        assertFalse(task.isValid());
        assertEquals(R.drawable.ic_photo, task.getStatusIcon());
    }

    @Test
    public void photoDialogClosesOnDeniedCameraAndLostTask() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // A dialog for id 3, built with the camera denied, asks for permissions during setup.
        PhotoDialogAct dialog = Robolectric.buildActivity(PhotoDialogAct.class,
                new android.content.Intent(app, PhotoDialogAct.class).putExtra("id", 3)).setup().get();
        Object asked = shadowOf(dialog).getLastRequestedPermission();
        // The result grants storage but denies the camera; the dialog finishes, and assertSame
        // shows that no second request replaced the recorded one.
        dialog.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(dialog.isFinishing());
        assertSame(asked, shadowOf(dialog).getLastRequestedPermission()); // not asked again

        PhotoDialogAct other = Robolectric.buildActivity(PhotoDialogAct.class,
                new android.content.Intent(app, PhotoDialogAct.class).putExtra("id", 4)).setup().get();
        // A RESULT_OK with null data for id 4 still ends with the dialog finishing.
        other.onActivityResult(99, Activity.RESULT_OK, null); // no such angle any more
        assertTrue(other.isFinishing());
    }

    @Test
    public void uploadInPartsUntilPassed() throws IOException {
        ActivityController<NewPhotoListAct> controller = photoList();
        Activity list = controller.get();
        // Each of the five rows is shot and sent in turn. The first photo is 20480 bytes; the
        // others are 25001 to 25004 bytes, and each of those needs a third 10 KB part, since 25001
        // is more than 20480.
        for (int i = 0; i < 5; i++) {
            shadowOf((ListView) list.findViewById(R.id.linearLayout)).performItemClick(i);
            // 20480 bytes: exactly two parts of 10 KB
            shoot(list, i == 0 ? 20480 : 25000 + i).findViewById(R.id.btn_send).performClick();
            // idle lets each send start before the next row is clicked.
            idle();
        }
        // Passes only when every task is waiting for the dispatcher's confirmation, so a single
        // unsent angle keeps the wait going.
        waitUntil(() -> {
            for (PhotoTask task : photos.getTasksList())
                if (!task.isWaitingConfirm())
                    return false;
            return true;
        });
        // back on Home, the photos wait for the dispatcher
        controller.pause().stop().destroy();
        // Resuming main's controller brings Home back, still showing the photo exam child.
        fixture.controller.resume();
        assertTrue(homeChild(main, "TAG_PHOTO_EXAM").isVisible());

        // The command answers "ok" when the confirmation is applied.
        assertEquals("ok", fixture.command("photo confirm 101"));
        waitUntil(() -> homeChild(main, "FRAGMENT_PARK") != null); // orders open again
        assertTrue(item(main.navigationPanel, MainNavigationPanel.ORDERS).isEnabled());
        // The menu text now reads s_checked in parentheses, where it read s_need_to_pass before.
        assertEquals("(" + app.getString(R.string.s_checked) + ")", photos.getTextForMenu(app));
    }
}
