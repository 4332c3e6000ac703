package ru.zenrenix.www.misc;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateValueListener;

/**
 * Data of the driver, crew and car sent by the server after authorization
 */
public class DriverInfo {
    public static String carGosnumber = "";
    public static String crewCode = "";
    public static String refCode = "";

    private static final DriverInfo instance = new DriverInfo();
    private static UpdateValueListener updateDriverInfoListener = null;

    public String drvName = "";
    public String drvCrewCode = "";
    public String carMark = "";
    public String carColor = "";
    /**
     * The driver's terminal accounts (id)
     */
    public ArrayList<Integer> termAccounts = new ArrayList<>();

    public static DriverInfo getInstance() {
        return instance;
    }

    /**
     * Values from the server's answer: drv_name, crew_code, car_gosnumber, car_mark, car_color,
     * ref_code, term_accounts (array of ids)
     */
    public static void set(JSONObject j) {
        instance.drvName = j.optString("drv_name");
        instance.drvCrewCode = crewCode = j.optString("crew_code");
        carGosnumber = j.optString("car_gosnumber");
        refCode = j.optString("ref_code");
        instance.carMark = j.optString("car_mark");
        instance.carColor = j.optString("car_color");
        instance.termAccounts.clear();
        JSONArray accounts = j.optJSONArray("term_accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++)
            instance.termAccounts.add(accounts.optInt(i));
        if (updateDriverInfoListener != null)
            updateDriverInfoListener.update(instance);
    }

    public static void setUpdateDriverInfoListener(UpdateValueListener listener) {
        updateDriverInfoListener = listener;
    }

    public String getDrvName() {
        return drvName;
    }

    /**
     * Car for the profile panel: make and colour; empty if the server did not send them
     */
    public SpannableStringBuilder getInfoForPanel(Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder(carMark);
        if (!carColor.isEmpty())
            sb.append(sb.length() > 0 ? ", " : "").append(carColor);
        return sb;
    }

    /**
     * Profile screen text: driver, crew, car with the licence plate (values in bold)
     */
    public CharSequence getInfoForDriverInfoAct() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        appendRow(sb, R.string.s_profile_driver, drvName);
        appendRow(sb, R.string.s_profile_crew, drvCrewCode);
        appendRow(sb, R.string.s_profile_car, (getInfoForPanel(null) + " " + carGosnumber).trim());
        return sb;
    }

    private static void appendRow(SpannableStringBuilder sb, int labelId, String value) {
        if (sb.length() > 0) sb.append("\n");
        sb.append(Core.getString(labelId)).append(": ");
        int start = sb.length();
        sb.append(value);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
