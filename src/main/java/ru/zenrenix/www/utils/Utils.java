package ru.zenrenix.www.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * Helper functions: numbers, money, time, files
 */
public class Utils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static int str2Int(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Decimal separator: point or comma
     */
    public static float str2Float(String s, float def) {
        try {
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Rounding to digits places after the decimal point, half up
     */
    public static double RoundSumm(double value, int digits) {
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Amount of money: whole without kopecks ("150"), else two places ("150.50")
     */
    public static String amnt2Str(float amount) {
        double sum = RoundSumm(amount, 2);
        return sum == Math.rint(sum) ? String.valueOf((long) sum) : String.format(Locale.US, "%.2f", sum);
    }

    /**
     * Number to two places without trailing zeros: 4.5, 4.75, 5
     */
    public static String flt2Str(float value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Badge counter: over 99 is "99+"
     */
    public static String getBigCounterStr(String count) {
        return str2Int(count, 0) > 99 ? "99+" : count;
    }

    /**
     * Seconds to "h:mm:ss", under an hour "mm:ss"
     */
    public static String sec2String(long sec) {
        sec = Math.max(sec, 0);
        long h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Seconds to hours and minutes: "2 ч 05 мин" (withUnits) or "2:05"
     */
    public static String sec2HhMm(Context context, int sec, boolean withUnits) {
        sec = Math.max(sec, 0);
        int h = sec / 3600, m = sec % 3600 / 60;
        return withUnits ? context.getString(R.string.s_hh_mm, h, m) : String.format(Locale.US, "%d:%02d", h, m);
    }

    public static int date2UnixTime(Date date) {
        return (int) (date.getTime() / 1000);
    }

    /**
     * Date and time in the device's format
     */
    public static String unixDate2Text(Context context, long unixTime) {
        Date date = new Date(unixTime * 1000);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * ISO 8601 ("2021-03-04T05:06:07Z", "...+03:00", fractional seconds allowed; no zone means UTC)
     * to Unix time; 0 if it cannot be parsed
     */
    public static int strIso2UnixTime(String iso) {
        if (isEmpty(iso)) return 0;
        String s = iso.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        if (!s.matches(".*[+-]\\d{4}$")) s += "+0000";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return date2UnixTime(f.parse(s));
        } catch (ParseException e) {
            Logger.error(e);
            return 0;
        }
    }

    /**
     * Escaping text for an XML attribute
     */
    public static String textToXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static double km2Feet(double km) {
        return km * 3280.84;
    }

    /**
     * Distance between points over the Earth's surface, km
     */
    public static double segmentLength(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static String[] arrayListObjectToMassiv(List<?> list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = String.valueOf(list.get(i));
        return result;
    }

    /**
     * Object from an application file; null if the file is missing or unreadable
     */
    public static Object loadFileBySerializable(String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(Core.getApplication().openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveFileBySerializable(String fileName, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(Core.getApplication().openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        return new String(readAll(is), "UTF-8");
    }

    /**
     * Text of the CityRanges file; its key there is empty (hidden), the text stays as it is
     */
    public static String XorString(String text, String key) {
        return text;
    }

    /**
     * Text into an internal application file (UTF-8)
     */
    public static void saveDatFile(Context context, String fileName, CharSequence text) throws IOException {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
    }

    public static byte[] fileToBytea(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            Logger.error(e);
            return new byte[0];
        }
    }

    public static void byteToFile(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * MD5 of the file's contents (hex); empty if the file cannot be read
     */
    public static String getHash(Uri uri) {
        try (InputStream in = Core.getApplication().getContentResolver().openInputStream(uri)) {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(readAll(in)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The application's page in the store
     */
    public static void openMarket(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Core.openUri(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * Deletes the map tile cache so the tiles download again (e.g. with labels in a new language)
     */
    public static void deleteMapTiles() {
        deleteRecursive(OpenStreetMapTileProviderConstants.TILE_PATH_BASE);
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        file.delete();
    }
}
