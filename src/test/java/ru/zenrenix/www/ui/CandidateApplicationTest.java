/*
 * Robolectric tests drive the driver-candidate flow against a local CandidateServer. The server is
 * started once for the class on a free port, and text commands such as "down", "reject …" or
 * "photo_views off" change its state. Before each test, candidate mode is switched on in the
 * default shared preferences, the API URL is pointed at that port and the camera and storage
 * permissions are granted. The Candidate singleton's settings and car colours are also cleared
 * before each test. Most tests open ConditionOfAdmissionAct through openConditions, which waits
 * until the registration settings have arrived. They then click through CandidateInfoAct or call
 * Candidate directly, and check both the server's records and what the screens show. The server
 * and the singleton outlive each test, so a test that flips a server switch sets it back.
 */
package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.DispatchFixture.idle;
import static ru.zenrenix.www.DispatchFixture.shoot;
import static ru.zenrenix.www.DispatchFixture.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;

import candidate.CandidateServer;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Attribute;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Candidate.Data;
import ru.zenrenix.www.Storage.Candidate.DriverCandidate;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;

/**
 * Becoming a driver, against the candidate REST stand-in: the settings, the application filled
 * step by step with a referral code and photos, sent, and its state on the server kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CandidateApplicationTest {
    private static CandidateServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and candidateMode reads the chosen one back
        // through getPort to build the API URL.
        server = new CandidateServer().start("127.0.0.1", 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void candidateMode() {
        // commit writes synchronously, unlike apply, so the flag and URL are in place before any
        // activity of the test reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("driverCandidateAuth", true)
                .putString("candidateApiUrl", "http://127.0.0.1:" + server.getPort() + "/").commit();
        // The camera and storage permissions are granted before any activity starts, so the photo
        // step needs no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a new process has no registration settings yet; Robolectric keeps the Candidate object's from the test before
        Candidate.INSTANCE.setSettings(null);
        // The car colours are cleared too, because openConditions waits for getCarColors to become
        // non-null again as one sign that the settings have loaded.
        Candidate.INSTANCE.setCarColors(null);
    }

    @Test
    public void settingsLoad() {
        // The settings screen's "candidateApplication" entry carries an intent; the test checks
        // that it targets the conditions screen and then opens the screen with that very intent.
        Intent entry = Robolectric.buildActivity(PreferencesAct.class).setup().get().findPreference("candidateApplication").getIntent();
        assertEquals(ConditionOfAdmissionAct.class.getName(), entry.getComponent().getClassName());
        openConditions(entry);
        // Entries are checked by index in the lists that the server's settings fill: the first
        // driver attribute, the second car attribute and the second photo view.
        assertEquals("Некурящий", Candidate.INSTANCE.getDriverAttrs().get(0).getAttrRecord().getName());
        assertEquals("Кондиционер", Candidate.INSTANCE.getCarAttrs().get(1).getAttrRecord().getName());
        assertEquals("Водительское удостоверение", Candidate.INSTANCE.getTaxiPhotoViews().get(1).getAttrRecord().getName());
        assertEquals(5, Candidate.INSTANCE.getCarColors().getData().size());
        assertEquals("+7 495 000-00-00", Candidate.INSTANCE.getTaxiPhone());

        // a service that asks for no photos names no photo views in its settings
        server.command("photo_views off");
        // The finally block turns photo views back on even if an assertion fails, since the later
        // tests share the server.
        try {
            // The settings loaded above are dropped so that the new screen fetches them again with
            // photo views off.
            Candidate.INSTANCE.setSettings(null);
            Activity conditions = Robolectric.buildActivity(ConditionOfAdmissionAct.class).setup().get();
            // openConditions cannot be used here, because its wait reads the second photo view and
            // these settings name none; the wait is on the apply button alone.
            waitUntil(() -> conditions.findViewById(R.id.btn_apply).getVisibility() == View.VISIBLE);
            assertEquals(0, Candidate.INSTANCE.photoViewsSize());
        } finally {
            server.command("photo_views on");
        }
    }

    @Test
    public void applicationFilledCheckedSentWithPhotos() throws IOException {
        Activity conditions = openConditions();
        conditions.findViewById(R.id.btn_apply).performClick();
        // The apply click only records a start request, so the intent it produced is taken from
        // the shadow and used to build CandidateInfoAct.
        ActivityController<CandidateInfoAct> controller = Robolectric.buildActivity(CandidateInfoAct.class, shadowOf(conditions).getNextStartedActivity()).setup();
        CandidateInfoAct act = controller.get();
        Button next = act.findViewById(R.id.btnNext);
        // Next stays disabled until a step, here the driver one, is chosen.
        assertFalse(next.isEnabled());

        act.findViewById(R.id.btnDriver).performClick();
        idle();
        // field finds views by a tag equal to the key, so the error is looked up on the view
        // tagged "full_name".
        next.performClick(); // required fields empty: the step stays
        assertNotNull(field(act, "full_name").getError());
        // fill takes key/value pairs; "NOSUCH" is a referral code the server does not know.
        fill(act, "city", "Москва", "full_name", "Сидоров Олег", "birthdate", "01.02.1990", "phone", "+79001234567",
                "driver_license", "77 01 123456", "referral_code", "NOSUCH");
        // clickText searches the attribute list for the row whose text is the first driver
        // attribute's name and clicks it.
        clickText(act.findViewById(R.id.layoutAttributes), "Некурящий");
        next.performClick();
        // The code is checked with the server, so the test waits until the error appears instead
        // of asserting it at once.
        waitUntil(() -> field(act, "referral_code").getError() != null);
        fill(act, "referral_code", "IVAN17");
        next.performClick();
        // A known code lets the step advance, and the car-info fragment is found by the tag that
        // the activity exposes.
        waitUntil(() -> act.getSupportFragmentManager().findFragmentByTag(act.getTAG_CAR_INFO()) != null);
        // Idling lets the fragment build its views before fill looks up the car fields by tag.
        idle();
        fill(act, "car_mark", "Kia", "car_model", "Rio", "car_color", "Белый", "gos_number", "А001АА77");
        next.performClick(); // to the photos
        idle();
        RecyclerView photos = act.findViewById(R.id.recyclerPhotoView);
        // Each pass opens the i-th photo view and takes a picture marked 3000 + i. Pass 0 sends
        // 3000 and pass 1 sends 3001, which the assertion below expects under photo views 1 and 2.
        for (int i = 0; i < 2; i++) {
            photos.getChildAt(i).performClick();
            shoot(act, 3000 + i).findViewById(R.id.btn_ok).performClick();
        }
        next.performClick(); // to the worksheet
        idle();
        // On the worksheet, Next is the send button and is enabled once every step has been
        // filled.
        assertTrue(next.isEnabled());

        // turned on the worksheet: the new screen sends and closes, the old one is left alone
        CandidateInfoAct turned = controller.recreate().get();
        idle();
        Button send = turned.findViewById(R.id.btnNext);
        assertTrue(send.isEnabled());
        send.performClick();
        waitUntil(turned::isFinishing);
        assertFalse(act.isFinishing());
        // each photo view got its own photo
        assertEquals(Map.of(1, 3000, 2, 3001), server.photos.get(Candidate.INSTANCE.getCandidate().getId()));
        // The conditions screen opened at the start is still alive and now shows the state "new".
        assertEquals(app.getString(R.string.cand_state_new), ((TextView) conditions.findViewById(R.id.tv_state)).getText().toString());
    }

    @Test
    public void recreatedStepKeepsItsButtons() {
        openConditions();
        ActivityController<CandidateInfoAct> controller = Robolectric.buildActivity(CandidateInfoAct.class).setup();
        // The driver step is shown by a direct call, without the button, and the activity is then
        // recreated.
        controller.get().putDriverInfo();
        idle();
        CandidateInfoAct act = controller.recreate().get();
        idle();
        assertEquals(app.getString(R.string.driver), ((TextView) act.findViewById(R.id.textTop)).getText().toString());
        // After recreation, Next is enabled and still validates the driver step, so its error
        // shows on the empty full-name field.
        assertTrue(act.findViewById(R.id.btnNext).isEnabled());
        act.findViewById(R.id.btnNext).performClick();
        assertNotNull(field(act, "full_name").getError());
    }

    @Test
    public void stateFollowsServerAndIsKeptOnDevice() {
        openConditions();
        DriverCandidate candidate = Candidate.INSTANCE.getCandidate();
        // The candidate is filled directly, skipping the screens; only the first driver attribute
        // is kept and photo views are cleared, so nothing but these fields is sent.
        candidate.setCity("Москва");
        candidate.setFullName("Ильин Пётр");
        candidate.setBirthdate("03.04.1985");
        candidate.setPhone("+79007654321");
        candidate.setDriver_license("77 02 654321");
        candidate.setCarMark("Skoda");
        candidate.setCarModel("Rapid");
        candidate.setCarColor("Серый");
        candidate.setGosNumber("В002ВВ77");
        Data<java.util.ArrayList<Attribute>> attrs = new Data<>();
        attrs.setData(new java.util.ArrayList<>(Candidate.INSTANCE.getDriverAttrs().subList(0, 1)));
        Candidate.INSTANCE.getCandidateAttrs().setDriverAttrs(attrs);
        Candidate.INSTANCE.getCandidateAttrs().setPhotoViews(null);
        // the service down: its web server's page, shown as an error; nothing sent
        server.command("down");
        // createCandidate works in the background, and the failure shows as a toast built from
        // "Error: " and the internal-error reason string.
        Candidate.INSTANCE.createCandidate();
        waitUntil(() -> ("Error: " + app.getString(R.string.s_reason_internal_error)).equals(ShadowToast.getTextOfLatestToast()));
        server.command("up");
        // A failed send leaves the state as the empty string.
        assertEquals("", candidate.getState());

        Candidate.INSTANCE.createCandidate();
        // Once the server is up again, the send succeeds and the server's state "new" is written
        // into the same candidate object.
        waitUntil(() -> "new".equals(candidate.getState()));
        // The id that the server assigned addresses the candidate in the server commands below.
        String id = String.valueOf(candidate.getId());

        assertEquals(app.getString(R.string.cand_state_new), reopenedState());
        assertEquals("", candidate.getRejectionReason());
        // A rejection's reason goes into the rejected-state text through a format argument.
        server.command("reject " + id + " Стаж меньше трёх лет");
        assertEquals(app.getString(R.string.cand_state_rejected, "Стаж меньше трёх лет"), reopenedState());
        server.command("confirm " + id + " 555 5555");
        // Of the confirm command's two values, only the first, 555, appears in the confirmed-state
        // text.
        assertEquals(app.getString(R.string.cand_state_confirmed, "555"), reopenedState());
        server.command("delete " + id);
        // A deleted candidate is shown as rejected, with the deleted-candidate string as its
        // reason.
        assertEquals(app.getString(R.string.cand_state_rejected, app.getString(R.string.candidate_is_deleted)), reopenedState());
    }

    /** The application screen after a restart of the app: only what the device kept. */
    private String reopenedState() {
        // The in-memory candidate is replaced by an empty one, so anything the screen then shows
        // comes from the device's stored data and the server's answer.
        Candidate.INSTANCE.fillCandidateInfo(new DriverCandidate());
        String before = Candidate.INSTANCE.getCandidate().getState();
        Activity act = Robolectric.buildActivity(ConditionOfAdmissionAct.class).setup().get();
        TextView state = act.findViewById(R.id.tv_state);
        // The screen's progress bar disappears once its loading has finished, and only then is the
        // state text read.
        waitUntil(() -> act.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The state was captured before the screen opened, which shows that the text did not come
        // from memory.
        assertEquals("", before);
        return state.getText().toString();
    }

    private Activity openConditions() {
        // Without an intent, a plain intent for the conditions screen is used.
        return openConditions(new Intent(app, ConditionOfAdmissionAct.class));
    }

    /** The application's screen, once the registration settings have come. */
    private Activity openConditions(Intent intent) {
        Activity act = Robolectric.buildActivity(ConditionOfAdmissionAct.class, intent).setup().get();
        // Besides the visible apply button, the wait requires the car colours and the second
        // entries of the photo views and car attributes to carry their records, so each of these
        // lists needs at least two entries.
        waitUntil(() -> act.findViewById(R.id.btn_apply).getVisibility() == View.VISIBLE && Candidate.INSTANCE.getCarColors() != null
                && Candidate.INSTANCE.getTaxiPhotoViews().get(1).getAttrRecord() != null
                && Candidate.INSTANCE.getCarAttrs().get(1).getAttrRecord() != null);
        return act;
    }

    private static TextView field(Activity act, String key) {
        // This is the first view under the window's decor whose tag equals the key, or null when
        // no view has that tag.
        return act.getWindow().getDecorView().findViewWithTag(key);
    }

    private static void fill(Activity act, String... keyValues) {
        // Keys and values alternate; an odd number of arguments makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            field(act, keyValues[i]).setText(keyValues[i + 1]);
    }

    /**
     * This is a depth-first search that clicks the first TextView whose text equals the given
     * string. If that click returns false, the parent keeps searching its other children; a view
     * that is neither a match nor a ViewGroup returns false at once.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (clickText(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }
}
