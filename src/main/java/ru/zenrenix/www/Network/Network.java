/*
 * Keeps one TCP connection to the dispatch server and turns its messages into calls on the app's
 * stores and Rx subjects. The host, port and login come from Preferences. A background thread
 * connects, logs in, reads JSON lines and posts each one to the main thread, where onMessage
 * dispatches it by "cmd". After any loss the thread pauses and retries until stop. Outgoing
 * messages go through a single-thread executor that writes to whatever writer is current, so sends
 * made while disconnected are lost. Connection changes pass through setConnected, which updates
 * the subject, the service notification and the loss sound.
 */
package ru.zenrenix.www.Network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Accounts.AccountsStorage;
import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.DriverMessage.ChatMessageCreateResultSubjectMsg;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.NewChatMessage;
import ru.zenrenix.www.Storage.DriverMessage.Opponent;
import ru.zenrenix.www.Storage.DriverMessage.OrderChatHistory;
import ru.zenrenix.www.Storage.DriverMessage.TemplateStorage;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.Storage.OrderBundle.OrderBundleStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Photo.CameraAngleList;
import ru.zenrenix.www.Storage.Photo.PhotoExams;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Priority.DriverPriority;
import ru.zenrenix.www.Storage.Priority.HistoryDynPriorities;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Priority.SellPriorities;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.Storage.RoadEvent.NewRoadEvent;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventManager;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.Storage.Zone.ZonePath;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.GlobalAttributes;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;

/**
 * The app's client of the taxi service's dispatch server: TCP, UTF-8, one JSON object a line,
 * with a "cmd" field naming the message (see README, "Dispatch protocol").
 */
public class Network {

    /**
     * The one instance getInstance returns; the loop thread, the writer and all the subjects
     * belong to it.
     */
    private static final Network instance = new Network();

    /** Pause before connecting again after a lost or refused connection. */
    static final int RECONNECT_DELAY_MS = 3000;
    /**
     * Limit for Socket.connect in milliseconds. A server that does not answer within 10 s counts
     * as a failed attempt, and the loop pauses 3 s and retries.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public static Network getInstance() {
        return instance;
    }

    /** true when connected to the server, false when the connection is lost (main thread). */
    public final Subject<Boolean> networkStateSubject = PublishSubject.<Boolean>create().toSerialized();

    /**
     * A single thread does every write, so lines from different callers come out whole and in the
     * order send queued them, and callers never block on the socket.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private Handler mainHandler;
    /**
     * Each loop compares this field with its own thread, so clearing or replacing the field
     * retires an old loop without waiting for it to end.
     */
    private volatile Thread thread; // the connection loop; null when stopped
    /**
     * The socket of the latest attempt, kept so stop can close it and break a loop that is blocked
     * in readLine.
     */
    private volatile Socket socket;
    /**
     * This is null while not connected. Each write reads it once, and PrintWriter reports write
     * failures through checkError rather than throwing, so a lost connection shows up on the
     * reading side.
     */
    private volatile PrintWriter out;
    private boolean connected;
    private boolean wasConnected;
    /**
     * The time is in elapsedRealtime milliseconds, and 0 means the sound has never played, which
     * lets the first loss sound whatever the delay.
     */
    private long disconnectSoundMs; // when the lost connection's sound last played

    /** Connects to the server in the settings and keeps connected until stop() (TMService). */
    public void start(Context service) {
        // A running loop or empty network settings leave things as they are, so a second start
        // call does not start a second loop.
        if (thread != null || Preferences.isEmptyNetworkPreference())
            return;
        // The handler is created before the thread starts, so the loop's first post finds it.
        mainHandler = new Handler(Looper.getMainLooper());
        Thread t = new Thread(this::connectionLoop, "dispatch-connection");
        // The field is assigned before start, so the new thread's while (thread == me) check
        // passes on its first pass.
        thread = t;
        t.start();
    }

    /** Disconnects and stays disconnected. */
    public void stop() {
        Thread t = thread;
        // Clearing the field first makes the loop's thread == me checks fail and drops any of its
        // posts not yet run; interrupt ends its reconnect sleep.
        thread = null;
        if (t != null)
            t.interrupt();
        // Closing the socket makes a blocked readLine throw an IOException, so the loop ends now
        // instead of waiting for the server.
        closeSocket();
        // The loss is reported at once, and setConnected plays no sound here because thread is
        // already null.
        setConnected(false);
    }

    /** Connects again, with the settings as they are now. */
    public void reconnect(Context context) {
        // stop clears thread, so start's guard lets a new loop begin, while the old loop's pending
        // posts are dropped because they compare against its own thread.
        stop();
        start(context);
    }

    public boolean isConnectionServer() {
        return connected;
    }

    /** Whether the server has been connected since the app started. */
    public boolean isWasConnectedServer() {
        return wasConnected;
    }

    /** Sends {"cmd": cmd, ...fields} (fields may be null); dropped while disconnected. */
    public void send(String cmd, JSONObject fields) {
        try {
            // The fields are copied through their text, so adding cmd never changes the caller's
            // object. Example: send("set_car", field("car_id", 5)) writes one line holding car_id
            // 5 and cmd "set_car".
            JSONObject m = fields == null ? new JSONObject() : new JSONObject(fields.toString());
            String line = m.put("cmd", cmd).toString();
            // The line is built on the caller's thread and written on the sender thread. out is
            // read when the task runs, not when it is queued, so a message queued just before a
            // loss is dropped.
            sender.execute(() -> {
                PrintWriter w = out;
                if (w != null)
                    w.println(line);
            });
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private void connectionLoop() {
        Thread me = Thread.currentThread();
        // Each pass of this loop is one connection attempt, its reading and then a pause; the loop
        // runs until stop or a newer start replaces the thread field.
        while (thread == me) {
            // try-with-resources closes the socket on every way out of the attempt: end of stream,
            // error or break.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(Preferences.getHost(), Preferences.getPort()), CONNECT_TIMEOUT_MS);
                socket = s;
                // stop may have run during connect, and this check leaves before a retired loop
                // logs in. Leaving through break skips the pause.
                if (thread != me)
                    break;
                // Autoflush is true, so each println flushes and every message leaves as soon as
                // it is written.
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                // The change is posted rather than called, because connection state and its
                // listeners change on the main thread.
                post(me, () -> setConnected(true));
                // Every new connection sends a login with the hashed password from the settings;
                // the server's answer comes back as a "login" message and sets the auth in
                // onMessage.
                send("login", new JSONObject().put("login", Preferences.getLogin())
                        .put("password", Preferences.getPasswordHash()));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine returns null when the server closes the connection, which ends this
                // attempt the same way an error does.
                while ((line = in.readLine()) != null) {
                    // A line that is not JSON throws JSONException, which ends the whole
                    // connection and not just that one message.
                    JSONObject m = new JSONObject(line);
                    if (m.optString("cmd").equals("login")) // the server's clock, taken as the answer comes in
                        Core.setServerTime(m.optLong("time", System.currentTimeMillis()));
                    // The message is handed to the main thread while this thread keeps reading, so
                    // messages are handled in the order they arrive, but after they are read.
                    post(me, () -> onMessage(m));
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException can come from InetSocketAddress, for example for a port
                // outside 0 to 65535. All three exceptions end the attempt the same way, and the
                // loop retries.
                Logger.info("Network: " + e);
            }
            // out is cleared first, so sends from this point are dropped instead of writing to a
            // closed stream.
            out = null;
            // This post is skipped if stop has already retired the loop, since stop reported the
            // loss itself.
            post(me, () -> setConnected(false));
            try {
                // The pause also runs after a clean end of stream, so a server that closes at once
                // is retried every 3 s and not in a tight loop.
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                // stop interrupts the sleep, and leaving here ends the loop without waiting for
                // the while check.
                break;
            }
        }
    }

    /** Runs r on the main thread unless this connection loop has been stopped meanwhile. */
    private void post(Thread loop, Runnable r) {
        // The check runs when the task runs, not when it is posted, so tasks queued by a loop that
        // has since been stopped or replaced never run.
        mainHandler.post(() -> {
            if (thread == loop)
                r.run();
        });
    }

    private void closeSocket() {
        // out is cleared before the close, so the sender thread stops writing even if close fails.
        out = null;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    private void setConnected(boolean isConnected) {
        // Every call with false drops the authorization, even when already disconnected, so each
        // stop resets the auth.
        if (!isConnected)
            Core.setAuth(false, null);
        // A repeated state returns here, so subscribers, the notification and the sound see each
        // change only once.
        if (connected == isConnected)
            return;
        connected = isConnected;
        // wasConnected is sticky: it becomes true on the first connection, and nothing here sets
        // it back to false.
        wasConnected |= isConnected;
        networkStateSubject.onNext(isConnected);
        if (Core.getTMService() != null)
            Core.getTMService().updateNotification(isConnected);
        // thread is null after stop, so a deliberate disconnect stays silent and only a loss while
        // the loop runs plays the sound.
        if (!isConnected && thread != null)
            playDisconnectSound();
    }

    /** The lost connection's sound, by the sound settings' delay: -1 never, 0 each time, else at most once in so many seconds. */
    private void playDisconnectSound() {
        int delaySec = Preferences.getDisconnectSoundDelay();
        long now = SystemClock.elapsedRealtime();
        // Example with a delay of 30: a loss at 100 s sounds and sets the mark. One at 120 s is 20
        // 000 ms later, below 30 000, so it stays silent. One at 131 s sounds again.
        if (delaySec < 0 || (delaySec > 0 && disconnectSoundMs != 0 && now - disconnectSoundMs < delaySec * 1000L))
            return;
        disconnectSoundMs = now;
        SoundWrapper.getInstance().playEvent(SoundEvents.Disconnect);
    }

    /** One message from the server, on the main thread. */
    void onMessage(JSONObject m) {
        // optString gives "" when cmd is missing, which falls through to default and is ignored,
        // as is any unknown command.
        switch (m.optString("cmd")) {
            case "login":
                Core.setAuth(m.optBoolean("ok"), m.optString("reason"));
                break;
            case "driver_info":
                DriverInfo.set(m);
                break;
            case "server_settings":
                ServerSettings.set(m);
                break;

            case "parkings":
                // position defaults to -1 when the field is absent, and current_park_id defaults
                // to 0.
                Core.setParkings(ParkingItem.list(m.optJSONArray("parkings")), m.optInt("current_park_id"), m.optInt("position", -1));
                break;
            case "park_info":
                onParkInfo(m);
                break;
            case "driver_block":
                Core.setDriverBlock(m.optLong("sec"));
                break;
            case "banned_apps":
                Core.setBannedApps(strings(m.optJSONArray("apps")));
                break;

            case "crew_states":
                CrewStates.set(m.optJSONArray("states"));
                break;
            case "crew_state":
                CrewStates.setCurrent(m.optInt("id"));
                break;
            case "shift":
                // Only an on-shift answer builds a shift from the whole message; otherwise the
                // current shift is cleared with null.
                ShiftManager.setCurrentShift(m.optBoolean("on_shift") ? new ShiftList.Shift(m) : null);
                break;
            case "shifts":
                ShiftManager.setShiftList(new ShiftList(m.optJSONArray("shifts")));
                break;
            case "fixed_shifts":
                ShiftManager.setFixedShifts(new ShiftList(m.optJSONArray("shifts")));
                break;
            case "avail_cars":
                AvailableCarStorage.INSTANCE.set(m.optJSONArray("cars"));
                break;
            case "reserve_cars":
                ReservationCarStorage.INSTANCE.set(m.optJSONArray("cars"), m.optInt("reserved_id"));
                break;
            case "filters":
                OrderFilterStorage.getInstance().set(m);
                break;
            case "distribs":
                DistribOrdersParamsStorage.getInstance().set(m);
                break;

            case "orders":
                Orders.setLists(m);
                break;
            case "order_offer":
                Orders.onOffer(m);
                break;
            case "order_state":
                Orders.onOrderState(m);
                break;
            case "orders_history":
                Orders.onHistory(m);
                break;
            case "markets":
                MarketsStorage.set(m);
                break;
            case "bundle_types":
                OrderBundleStorage.INSTANCE.set(m);
                break;
            case "attributes":
                AttributesStorage.getInstance().setAttributes(new Attributes(m));
                break;
            case "global_attributes":
                globalAttributeSubject.onNext(new SubjectWrapper(true, GlobalAttributes.parse(m)));
                break;

            case "bill":
                // The bill is stored only when taximeter data exists, but the update subject fires
                // either way.
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setBill(new Bill(m));
                Orders.updateSubject.onNext(true);
                break;

            case "chat_message":
                chatMessageSubject.onNext(new NewChatMessage(m));
                break;
            case "chat_message_created":
                chatMessageCreateResultSubject.onNext(new ChatMessageCreateResultSubjectMsg(m));
                break;
            case "message_delivered":
                DrvMessages.messageDelivered();
                break;
            case "order_chat_history":
                orderMessageHistSubject.onNext(new OrderChatHistory(m));
                break;
            case "templates": {
                // Templates are replaced only when the server's version differs from the stored
                // one, so a repeat of the same version changes nothing.
                if (m.optInt("version") != TemplateStorage.getVersionTemplates())
                    TemplateStorage.setTemplates(strings(m.optJSONArray("templates")), m.optInt("version"));
                break;
            }
            case "news_list":
                // Each array element goes through newsItem, the same parser that a single
                // news_item message uses.
                News.setNewsList(list(m.optJSONArray("news"), Network::newsItem));
                break;
            case "news_item": {
                NewsItem item = newsItem(m);
                News.setNewsItem(item.id, item.version, item.changeTimeSec, item.header, item.body, item.isImportant);
                break;
            }

            case "accounts":
                AccountsStorage.set(m);
                break;
            case "operations":
                AccountsStorage.setOperations(m);
                break;
            case "purse":
                PurseManager.getInstance().set(m);
                break;
            case "paygate_settings":
                PayGateAPI.setSettings(m);
                // Each time gateway settings arrive they are stored first, and then the bank cards
                // are requested.
                BankCardStorage.getInstance().requestBankCards();
                break;
            case "driver_priority":
                // The rating defaults to 0 when absent and is narrowed from double to float.
                PriorityStorage.INSTANCE.setRating((float) m.optDouble("rating", 0));
                PriorityStorage.INSTANCE.setCanShowHistDynPriority(m.optBoolean("show_hist"));
                driverPrioritySubject.onNext(new DriverPriority(m.optInt("common_priority")));
                break;
            case "sell_priorities":
                // the list held (Priorities.dat) is kept while the server's version is the same
                if (m.optInt("version") != PriorityStorage.INSTANCE.getVersion())
                    sellPrioritiesSubject.onNext(new SellPriorities(m));
                break;
            case "hist_dyn_priorities":
                dynPrioritySubject.onNext(new HistoryDynPriorities(m));
                break;
            case "buy_priority":
                // The result is cast to byte, so only its low 8 bits reach showBuyResult.
                PriorityStorage.INSTANCE.showBuyResult((byte) m.optInt("result"));
                break;

            case "road_events":
                RoadEventManager.getInstance().setRoadEvents(m);
                break;
            case "zones":
                // Zones and city ranges are held by the service, and without a running service
                // this message is dropped; city_ranges below does the same.
                if (Core.getTMService() != null) {
                    ZonesStorage zones = Core.getTMService().getZonesStorage();
                    // Both versions default to -1 when their field is missing.
                    zones.setZones(m.optInt("zones_version", -1), list(m.optJSONArray("zones"), Zone::new));
                    zones.setZonePaths(m.optInt("zone_paths_version", -1), list(m.optJSONArray("zone_paths"), ZonePath::new));
                }
                break;
            case "city_ranges":
                if (Core.getTMService() != null)
                    Core.getTMService().getCityRanges().setCityRanges(list(m.optJSONArray("cities"), City::new), m.optInt("version"));
                break;

            case "photo_exams":
                // the known angles are loaded (getVersion) before the tasks are built from them
                int anglesVersion = PhotoStorage.getInstance().getVersion();
                PhotoStorage.getInstance().setData(new PhotoExams(m), m.optBoolean("photos_in_request"));
                // The version sent is the one read before setData, not any value setData may have
                // left.
                sendCameraAnglesVersion(anglesVersion);
                break;
            case "camera_angles":
                CameraAngleList angles = new CameraAngleList(m.optJSONArray("angles"));
                // The array constructor gets no version, so it is set from the message before the
                // list is stored.
                angles.version = m.optInt("version");
                PhotoStorage.getInstance().setCameraAngleList(angles);
                break;
            case "photo_parts":
                PhotoStorage.getInstance().setParts(m.optString("hash"), m.optInt("part"), m.optInt("parts_count"));
                break;
            case "photo_part":
                photoPartSubject.onNext(m);
                break;
            default:
                break;
        }
    }

    /**
     * One-shot: onParkInfo clears it before firing it.
     */
    private Handler parkingCrewsHandler = null;

    /**
     * {name: value}
     */
    static JSONObject field(String name, Object value) {
        // Example: field("car_id", 5) gives {"car_id":5}. Building from a map avoids the checked
        // JSONException that put declares.
        return new JSONObject(Collections.singletonMap(name, value));
    }

    /**
     * The handler of the answer with the parking's crews; fires once (null: removes it)
     */
    public void setParkingCrewsHandler(Handler handler) {
        parkingCrewsHandler = handler;
    }

    public void sendParkInfoReq(int parkId) {
        // The server's answer arrives as a park_info message and is handled by onParkInfo.
        send("park_info", field("park_id", parkId));
    }

    public void sendAlarm() {
        send("alarm", null);
    }

    private void onParkInfo(JSONObject m) {
        // An answer for any parking other than the one whose crew list is open is ignored, so a
        // late answer to an earlier request cannot replace the list.
        if (m.optInt("park_id") != Core.getCrewsListParkId())
            return;
        Core.setParkingCrews(list(m.optJSONArray("crews"), crew -> new TMDriverClasses.CarListItem(crew.optString("name"), crew.optString("text"))));
        Handler handler = parkingCrewsHandler;
        // The handler is cleared before it fires, so each registration receives one message even
        // if more answers arrive.
        parkingCrewsHandler = null;
        if (handler != null)
            handler.sendEmptyMessage(0);
    }

    /**
     * Shift start: first the choice of a car, if needed, then the list of shifts
     */
    public void prepareBeforeStartShift() {
        // When a car must be chosen first (available cars in use, or a car id required before
        // start), cars are requested; otherwise the shift list is requested directly.
        send(AvailableCarStorage.INSTANCE.getUseAvailableCars() || Preferences.isCarIdBeforeStart() ? "avail_cars" : "shifts", null);
    }

    public void sendStartShift(int shiftId) {
        send("start_shift", field("shift_id", shiftId));
    }

    public void sendStopShift() {
        send("stop_shift", null);
    }

    public void sendFixedShiftsReq() {
        send("fixed_shifts", null);
    }

    public void sendCrewState(int id) {
        send("set_crew_state", field("id", id));
    }

    public void sendSetCar(int carId) {
        send("set_car", field("car_id", carId));
    }

    public void sendGetCarToReserve() {
        send("reserve_cars", null);
    }

    /**
     * carId 0: cancel the reservation
     */
    public void sendReserveCar(int carId) {
        send("reserve_car", field("car_id", carId));
    }

    public void sendOrderFilter(int id) {
        send("set_filter", field("id", id));
    }

    public void sendDistrib(int id) {
        send("set_distrib", field("id", id));
    }

    /** Values of the crew's global attributes ("global_attributes") */
    public final Subject<SubjectWrapper> globalAttributeSubject = PublishSubject.<SubjectWrapper>create().toSerialized();

    /**
     * toSerialized lets onNext be called from more than one thread without the calls overlapping.
     */
    public final Subject<NewChatMessage> chatMessageSubject = PublishSubject.<NewChatMessage>create().toSerialized();
    public final Subject<ChatMessageCreateResultSubjectMsg> chatMessageCreateResultSubject =
            PublishSubject.<ChatMessageCreateResultSubjectMsg>create().toSerialized();
    public final Subject<OrderChatHistory> orderMessageHistSubject = PublishSubject.<OrderChatHistory>create().toSerialized();

    public void sendMessage(String guid, Opponent opponent, String text) {
        // The fields travel as name, value pairs, and the opponent's kind goes as its enum
        // constant name.
        sendFields("send_message", "guid", guid, "kind", opponent.getKind().name(),
                "name", opponent.getSenderName(), "order_id", opponent.getOrderId(), "text", text);
    }

    public void sendChatMessageState(int msgId, int state) {
        sendFields("chat_message_state", "msg_id", msgId, "state", state);
    }

    public void sendOrderChatMessagesHistory(int orderId, int count, int lesserThanId) {
        sendFields("order_chat_history", "order_id", orderId, "count", count, "lesser_than_id", lesserThanId);
    }

    public void sendNewsItemReq(int newsId) {
        sendFields("news_item_req", "news_id", newsId);
    }

    /** Sends cmd with the fields given as name, value, name, value... */
    private void sendFields(String cmd, Object... fields) {
        try {
            JSONObject m = new JSONObject();
            // Pairs are read two at a time, so the array needs an even length with a String at
            // each even index. Android's JSONObject.put with a null value removes the name, so
            // sendCreatePurse with a null email sends no email field.
            for (int i = 0; i < fields.length; i += 2)
                m.put((String) fields[i], fields[i + 1]);
            send(cmd, m);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private static NewsItem newsItem(JSONObject m) {
        NewsItem item = new NewsItem();
        item.id = m.optInt("id");
        item.version = m.optInt("version");
        item.changeTimeSec = m.optInt("change_time");
        item.header = m.optString("header");
        item.body = m.optString("body");
        item.isImportant = m.optBoolean("important");
        // Every parsed item is marked new, and its change time is read in seconds.
        item.isNew = true;
        return item;
    }

    public final Subject<DriverPriority> driverPrioritySubject = PublishSubject.<DriverPriority>create().toSerialized();
    public final Subject<HistoryDynPriorities> dynPrioritySubject = PublishSubject.<HistoryDynPriorities>create().toSerialized();
    public final Subject<SellPriorities> sellPrioritiesSubject = PublishSubject.<SellPriorities>create().toSerialized();

    /** Account operations starting from from (Unix time); account -1: the driver's terminal accounts */
    public void sendGetOperations(int accountId, int from) {
        sendFields("get_operations", "account_id", accountId, "from", from);
    }

    public void sendBuyPriority(int sellPriorityId) {
        sendFields("buy_priority", "id", sellPriorityId);
    }

    /** Priority history for the day that includes unixTime */
    public void sendReqHistDynPriorities(int unixTime) {
        sendFields("hist_dyn_priorities", "unix_time", unixTime);
    }

    public void sendGetPurse() {
        send("purse", null);
    }

    public void sendCreatePurse(String phone, String email) {
        sendFields("create_purse", "phone", phone, "email", email);
    }

    public void sendDeletePurse() {
        send("delete_purse", null);
    }

    /** A payment made by the gateway: the server checks it with the gateway and credits it to the balance */
    public void sendBalancePayment(int paymentId) {
        sendFields("balance_payment", "payment_id", paymentId);
    }

    /** My position: longitude, latitude, speed km/h, course (-1: unknown), source (LocationProvider). */
    public void sendGPS(float lon, float lat, float speed, float course, int provider) {
        try {
            // JSONObject.put widens each float to double, so a value such as 55.7f is written as
            // 55.70000076293945.
            send("gps", new JSONObject().put("lon", lon).put("lat", lat).put("speed", speed).put("course", course)
                    .put("provider", provider));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /** Objects from the message's array (null: an empty list). */
    private static <T> ArrayList<T> list(JSONArray array, Function<JSONObject, T> item) {
        ArrayList<T> result = new ArrayList<>();
        // The null check is in the loop condition, so a missing array gives an empty list. An
        // element that is not an object reaches item as null.
        for (int i = 0; array != null && i < array.length(); i++)
            result.add(item.apply(array.optJSONObject(i)));
        return result;
    }

    /** Strings from the message's array (null: an empty list). */
    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> result = new ArrayList<>();
        // optString turns elements that are not strings into their text, and a missing array gives
        // an empty list.
        for (int i = 0; array != null && i < array.length(); i++)
            result.add(array.optString(i));
        return result;
    }

    /** A new road event: type, comment, place. */
    public void sendNewRoadEvent(NewRoadEvent event) {
        try {
            // The event's point goes out as separate lat and lon fields, next to type_id and
            // comment.
            send("new_road_event", new JSONObject().put("type_id", event.typeId).put("comment", event.comment)
                    .put("lat", event.point.lat).put("lon", event.point.lon));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /** The server's answers to the photo parts sent (PhotoSender waits for them). */
    public final Subject<JSONObject> photoPartSubject = PublishSubject.<JSONObject>create().toSerialized();

    /** The version of the angles known here; the server answers "camera_angles" when it has another. */
    public void sendCameraAnglesVersion(int version) {
        try {
            send("camera_angles", new JSONObject().put("version", version));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /** One part (0-based) of a photo for an angle's plan or express inspection; data in base64. */
    public void sendPhotoPart(String hash, int cameraId, boolean express, int part, int partsCount, String data) {
        try {
            // Each part is one line, so a photo split into partsCount parts takes partsCount calls
            // under the same hash, with part running from 0 to partsCount - 1.
            send("photo_part", new JSONObject().put("hash", hash).put("camera_id", cameraId).put("express", express)
                    .put("part", part).put("parts_count", partsCount).put("data", data));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }
}
