package ru.zenrenix.www;

// imports: each issue adds its own below its marker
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
 * The app hub: the application, the activities on screen, strings, toasts, messages, listeners
 * and the state that the dispatch server fills. Static API; {@link #getInstance()} for the few
 * instance members.
 */
public class Core {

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
