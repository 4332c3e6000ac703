package ru.zenrenix.www.Network;

// imports: each issue adds its own below its marker
import org.json.JSONObject;
// imports issue 2
// imports issue 3
// imports issue 4
// imports issue 5
// imports issue 6
// imports issue 7
// imports issue 8
// imports issue 9
// imports issue 10
// imports issue 11
// imports issue 12

/**
 * The app's client of the taxi service's dispatch server: TCP, UTF-8, one JSON object a line,
 * with a "cmd" field naming the message (see README, "Dispatch protocol").
 */
public class Network {

    private static final Network instance = new Network();

    public static Network getInstance() {
        return instance;
    }

    /** Sends {"cmd": cmd, ...fields} to the server (issue 3 writes the transport). */
    public void send(String cmd, JSONObject fields) {
    }

    /** One message from the server, on the main thread. */
    void onMessage(JSONObject m) {
        switch (m.optString("cmd")) {
            // region issue 2: foundation
            // endregion issue 2

            // region issue 3: dispatch connection
            // endregion issue 3

            // region issue 4: main screen
            // endregion issue 4

            // region issue 5: shift, crew state, cars, filters
            // endregion issue 5

            // region issue 6: orders
            // endregion issue 6

            // region issue 7: taximeter, bill, sound, printing
            // endregion issue 7

            // region issue 8: chats, templates, news, push
            // endregion issue 8

            // region issue 9: profile and money
            // endregion issue 9

            // region issue 10: map, GPS, road events, zones, settings
            // endregion issue 10

            // region issue 11: photo inspection
            // endregion issue 11

            // region issue 12: driver candidate
            // endregion issue 12
            default:
                break;
        }
    }

    // sends and subjects, each issue in its own region
    // region issue 2: foundation
    // endregion issue 2

    // region issue 3: dispatch connection
    // endregion issue 3

    // region issue 4: main screen
    // endregion issue 4

    // region issue 5: shift, crew state, cars, filters
    // endregion issue 5

    // region issue 6: orders
    // endregion issue 6

    // region issue 7: taximeter, bill, sound, printing
    // endregion issue 7

    // region issue 8: chats, templates, news, push
    // endregion issue 8

    // region issue 9: profile and money
    // endregion issue 9

    // region issue 10: map, GPS, road events, zones, settings
    // endregion issue 10

    // region issue 11: photo inspection
    // endregion issue 11

    // region issue 12: driver candidate
    // endregion issue 12
}
