/*
 * Runs HTTP requests on a shared background thread pool and hands each status code and response to
 * a ResultListener. ApiTask drives the flow: execute stores a URL string and submits the task, run
 * parses the URL into a URI, a subclass sends a GET, DELETE or POST through HttpUtils with the
 * task's header map and timeout, and onPostExecute passes the outcome on. The static helpers build
 * URLs for push device registration, Google and Yandex geocoding and MapQuest routing, then start
 * one task per request. Headers and timeout must be set before execute, because the worker thread
 * reads them when it runs.
 */
package ru.zenrenix.www.utils;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.misc.RoutePoint;

public class HTTPSender {
    // JSON request
    private static final String PUSH_SERVER_URI = "http://push.service.example";
    private static final String TEST_PUSH_SERVER_URI = "http://push-test.service.example";
    private static final Boolean USE_TEST_PUSH_SERVER = false;
    private static final String PUSH_API_VERSION = "/api/v2/";
    private static final String REQISTERED_DEVICE_ID_URI = "device_info";

    private static final String YANDEX_FORWARD_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&format=json";
    private static final String YANDEX_REVERSE_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%.6f,%.6f&format=json";

    private static final String GOOGLE_FORWARD_GEO_CODE_URI = "https://maps.googleapis.com/maps/api/geocode/json?&language=en&key=%1$s&address=%2$s&bounds=%3$f%%2C%4$f%%7C%5$f%%2C%6$f";
    private static final String GOOGLE_REVERSE_GEO_CODE_URI = "https://maps.googleapis.com/maps/api/geocode/json?&language=en&key=%1$s&latlng=%2$f%%2C%3$f&location_type=%4$s";
    private static final String GOOGLE_LOCATION_TYPE = "ROOFTOP";
    private static final String MAP_QUEST_API_KEY_URI = "http://main.server.example/api/v1/mapquest/key";
    private static final String MAP_QUEST_URI = "https://open.mapquestapi.com/directions/v2/route?key=%s&avoidTimedConditions=false&doReverseGeocode=false&narrativeType=none&manMaps=false&outFormat=json&routeType=fastest&enhancedNarrative=false&shapeFormat=raw&generalize=0&locale=ru_Ru&unit=k&";

    /**
     * Subclasses supply only the HTTP call; URL parsing, error handling and the callback live
     * here.
     */
    abstract static class ApiTask implements Runnable{

        Context mContext;
        boolean useCertificate = false;

        // callback
        ResultListener mResultListener;

        Activity mActivity = null;

        /**
         * The URL string given to execute, read later by run on the worker thread; HttpPostApiTask
         * keeps its JSON body in a separate field of the same name.
         */
        private String mParam = null;

        /**
         * Seconds, pushed into HttpUtils just before each call.
         */
        private int timeout = 10;

        abstract protected HttpUtils.ResponseResult internalDoInBackground(URI uri) throws URISyntaxException, IOException, JSONException;

        /**
         * The two-argument constructor sets useCertificate to true first, and this constructor
         * then replaces it with the given value.
         */
        ApiTask(Context context, boolean useCertificate, ResultListener resultListener) {
            this(context, resultListener);
            this.useCertificate = useCertificate;
        }

        ApiTask(Context context, ResultListener resultListener){
            useCertificate = true;

            mContext = context;
            if (mContext instanceof Activity) {
                mActivity = (Activity) mContext;
            }

            mResultListener = resultListener;

            // Whichever task is built first creates the pool, and every later task reuses it; a
            // cached pool starts a new thread when none is idle, so tasks run concurrently.
            if (mExecutorService == null){
                synchronized (getClass()) {
                    if (mExecutorService == null) {
                        mExecutorService = Executors.newCachedThreadPool();
                    }
                }
            }

            // Each task gets its own header map, filled by addHeader and addHeaders and sent by
            // the subclasses with the request.
            parameters = new HashMap<>();

        }

        HashMap<String, String> parameters = null;

        /**
         * A malformed URL, an I/O failure or a JSON error is logged and turned into null, which
         * run reports as status -1.
         */
        HttpUtils.ResponseResult doInBackground(String param){
            try {
                return internalDoInBackground(new URI(param));
            }catch (URISyntaxException e){
                Logger.error(e);
                e.printStackTrace();
            }catch (IOException e){
                Logger.error(e);
                e.printStackTrace();
            }catch (JSONException e){
                Logger.error(e);
                e.printStackTrace();
            }

            return null;
        };

        /**
         * Called from run, so the listener executes on the pool thread, not the main thread.
         */
        void onPostExecute(int rc, Object res){
            if (mResultListener != null) {
                mResultListener.onResult(rc, res);
            }
        }

        /**
         * Returns at once; the request and the callback happen later on a pool thread.
         */
        public void execute(String param){
            mParam = param;
            mExecutorService.execute(this);
        }

        private static ExecutorService mExecutorService = null;

        public void addHeader(String key, String value){
            parameters.put(key, value);
        }

        public void addHeaders(Map headers){
            parameters.putAll(headers);
        }

        public void setTimeout(int seconds) {
            timeout = seconds;
        }

        public int getTimeout() {
            return timeout;
        }

        /**
         * A null result reaches the listener as code -1 with no response; otherwise the HttpUtils
         * status code and response pass through unchanged.
         */
        @Override
        public void run() {
            HttpUtils.ResponseResult result = doInBackground(mParam);
            if (result != null){
                onPostExecute(result.statusCode, result.response);
            } else {
                onPostExecute(-1, null);
            }
        }
    }

    /**
     * Used by every third-party lookup below; unlike HttpGetApiTask it passes no header map to
     * HttpUtils.
     */
    private static class HttpExternalGetApiTask extends ApiTask {
        HttpExternalGetApiTask(Context context, ResultListener resultListener) {
            super(context, resultListener);
        }

        @Override
        protected HttpUtils.ResponseResult internalDoInBackground(URI uri) throws IOException {
            HttpUtils.setRequestTimeout(getTimeout());
            return HttpUtils.callExternalGet(uri);
        }
    }

    public static class HttpGetApiTask extends ApiTask {
        public HttpGetApiTask(Context context, ResultListener resultListener) {
            super(context, resultListener);
        }

        @Override
        protected HttpUtils.ResponseResult internalDoInBackground(URI uri) throws IOException {

            HttpUtils.setRequestTimeout(getTimeout());

            return HttpUtils.callGet(
                    uri,
                    parameters
            );
        }
    }

    public static class HttpDeleteApiTask extends ApiTask {
        public HttpDeleteApiTask(Context context, ResultListener resultListener) {
            super(context, resultListener);
        }

        @Override
        protected HttpUtils.ResponseResult internalDoInBackground(URI uri) throws IOException {
            HttpUtils.setRequestTimeout(getTimeout());
            return HttpUtils.callDelete(
                    uri,
                    parameters
            );
        }
    }

    /**
     * This mParam is the JSON body; the base class's private mParam still carries the URL.
     */
    public static class HttpPostApiTask extends ApiTask {
        private JSONObject mParam;

        public HttpPostApiTask(Context context, JSONObject param, boolean useCertificate, ResultListener resultListener) {
            super(context, useCertificate, resultListener);
            mParam = param;
        }

        /**
         * Always passes useCertificate false.
         */
        HttpPostApiTask(Context context, JSONObject param, ResultListener resultListener){
            super(context, false, resultListener);
            mParam = param;
        }

        @Override
        protected HttpUtils.ResponseResult internalDoInBackground(URI uri) throws IOException {
            HttpUtils.setRequestTimeout(getTimeout());
            return HttpUtils.callPost(
                uri,
                parameters,
                mParam);
        }
    }

    /**
     * Posts the device info to the push server's device endpoint, with pushType in the
     * X-Application-Id header and a fixed type header of driver; USE_TEST_PUSH_SERVER picks which
     * server base is used.
     */
    public static void getRegisteredDeviceIdRequest(Context context, String pushType, JSONObject param, ResultListener resultListener) {
        HttpPostApiTask httpPostApiTask = new HttpPostApiTask(context, param, resultListener);
        httpPostApiTask.addHeader("X-Application-Id", pushType);
        httpPostApiTask.addHeader("type", "driver");
        String serverUri = USE_TEST_PUSH_SERVER ? TEST_PUSH_SERVER_URI : PUSH_SERVER_URI;
        httpPostApiTask.execute(serverUri + PUSH_API_VERSION + REQISTERED_DEVICE_ID_URI);
    }

    /**
     * The bounds box is centred on the point: for lat 55.75, lon 37.60 and spans 0.2 and 0.4,
     * latSpan is 0.1 and lonSpan 0.2, giving corners 55.650000,37.400000 and 55.850000,37.800000.
     * Locale.ENGLISH keeps a dot as the decimal separator, and %%2C and %%7C emit an encoded comma
     * and pipe. URL-encoding the street as UTF-8 is what declares the exception.
     */
    static void getGoogleForwardGeoCode(Context context, String street, double lat, double lon, double zoomSpanLat, double zoomSpanLon, ResultListener resultListener) throws UnsupportedEncodingException {
        HttpExternalGetApiTask getGoogleForwardGeoCode = new HttpExternalGetApiTask(context, resultListener);
        double latSpan = zoomSpanLat / 2;
        double lonSpan = zoomSpanLon / 2;
        getGoogleForwardGeoCode.execute(String.format(Locale.ENGLISH,
                GOOGLE_FORWARD_GEO_CODE_URI,
                ServerSettings.getGoogleGeocodingKey(),
                URLEncoder.encode(street, "UTF-8"),
                lat - latSpan, lon - lonSpan,
                lat + latSpan, lon + lonSpan));
    }

    /**
     * Latitude comes before longitude here, each printed by %f with six decimals, and
     * location_type is fixed to ROOFTOP.
     */
    static void getGoogleReverseGeoCode(Context context, double lat, double lon, ResultListener resultListener) {
        HttpExternalGetApiTask getGoogleReverseGeoCode = new HttpExternalGetApiTask(context, resultListener);
        getGoogleReverseGeoCode.execute(String.format(Locale.ENGLISH,
                GOOGLE_REVERSE_GEO_CODE_URI, ServerSettings.getGoogleGeocodingKey(), lat, lon, GOOGLE_LOCATION_TYPE));
    }

    /**
     * Yandex takes longitude first, so ll and spn get lon,lat, and the spans go in whole rather
     * than halved as in the Google bounds.
     */
    static void getYandexForwardGeoCode(Context context, String street, double lat, double lon, double zoomSpanLat, double zoomSpanLon, ResultListener resultListener) throws UnsupportedEncodingException {
        HttpExternalGetApiTask getYandexForwardGeoCode = new HttpExternalGetApiTask(context, resultListener);
        getYandexForwardGeoCode.execute(String.format(Locale.ENGLISH,
                YANDEX_FORWARD_GEO_CODE_URI,
                URLEncoder.encode(street, "UTF-8"),
                lon, lat,
                zoomSpanLon, zoomSpanLat));
    }

    /**
     * Also longitude first, rounded to six decimals.
     */
    static void getYandexReverseGeoCode(Context context, double lat, double lon, ResultListener resultListener) {
        HttpExternalGetApiTask getYandexReverseGeoCode = new HttpExternalGetApiTask(context, resultListener);
        getYandexReverseGeoCode.execute(String.format(Locale.ENGLISH,
                YANDEX_REVERSE_GEO_CODE_URI, lon, lat));
    }

    public static void getMapQuestApiKey(Context context, ResultListener resultListener) {
        HttpExternalGetApiTask getMapQuestApiKey = new HttpExternalGetApiTask(context, resultListener);
        getMapQuestApiKey.execute(MAP_QUEST_API_KEY_URI);
    }

    public static void getMapQuestRoute(Context context, String cmApiKey, ArrayList<RoutePoint> oRoutePoints, ResultListener resultListener) {
        HttpExternalGetApiTask getMapQuestRoute = new HttpExternalGetApiTask(context, resultListener);
        getMapQuestRoute.execute(getCMURLRoute(cmApiKey, oRoutePoints));
    }

    /**
     * The template ends in "&", so "from=" follows directly; doubles are appended with
     * Double.toString, which uses a dot in every locale.
     */
    private static String getCMURLRoute(String cmApiKey, ArrayList<RoutePoint> oRoutePoints) {
        StringBuilder sbRequestUrl = new StringBuilder(String.format(Locale.ENGLISH,
                MAP_QUEST_URI,
                cmApiKey));

        sbRequestUrl.append("from=").append(oRoutePoints.get(0).lat).append(",").append(oRoutePoints.get(0).lon);

        // The first point becomes from and the last the final to; points in between are added only
        // when both coordinates are non-zero. For A, (0, 37.6), B, C the URL gets
        // from=A&to=B&to=C. With one point, from and to are that same point; an empty list throws
        // IndexOutOfBoundsException.
        for (int i = 1; i < oRoutePoints.size() - 1; i++) {
            if (oRoutePoints.get(i).lat != 0 && oRoutePoints.get(i).lon != 0) {
                sbRequestUrl.append("&to=").append(oRoutePoints.get(i).lat).append(",").append(oRoutePoints.get(i).lon);
            }
        }

        sbRequestUrl.append("&to=").append(oRoutePoints.get(oRoutePoints.size() - 1).lat).append(",").append(oRoutePoints.get(oRoutePoints.size() - 1).lon);
        return sbRequestUrl.toString();
    }
}
