package ru.zenrenix.www.Storage.DriverMessage;

/**
 * Who is on the other side of a chat: the server's notices, the dispatcher, all drivers, one
 * driver, the client of an order, a past order's chat (read from the server) or the news row.
 */
public enum SenderKind {
    system, disp, all, driver, client, history, news;

    /**
     * The kind as the server names it; an unknown name gives system.
     */
    public static SenderKind parse(String value) {
        for (SenderKind kind : values()) {
            if (kind.name().equals(value)) return kind;
        }
        return system;
    }
}
