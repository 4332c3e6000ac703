package ru.zenrenix.www.Storage.DriverMessage;

import android.content.Context;

import java.io.Serializable;

import ru.zenrenix.www.R;

/**
 * The other side of a chat. Dispatcher, all-drivers, system and news chats are one each; a driver
 * chat is known by the driver's name, a client or history chat by its order.
 */
public class Opponent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SenderKind kind;
    private final String senderName;
    private final int orderId;

    public Opponent(SenderKind kind, String senderName, int orderId) {
        this.kind = kind;
        this.senderName = senderName == null ? "" : senderName;
        this.orderId = orderId;
    }

    public Opponent(NewChatMessage m) {
        this(m.getSenderKind(), m.getSenderName(), m.getOrderId());
    }

    /**
     * The kind is found by the name: the dispatcher's, all drivers' or the system's name, else a
     * driver.
     */
    public Opponent(Context context, String senderName) {
        this(kindByName(context, senderName), senderName, 0);
    }

    private static SenderKind kindByName(Context context, String name) {
        if (context.getString(R.string.opponent_name_disp).equals(name)) return SenderKind.disp;
        if (context.getString(R.string.opponent_name_all).equals(name)) return SenderKind.all;
        if (context.getString(R.string.opponent_name_system).equals(name)) return SenderKind.system;
        return SenderKind.driver;
    }

    public SenderKind getKind() {
        return kind;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getOrderId() {
        return orderId;
    }

    public boolean isSystem() {
        return kind == SenderKind.system;
    }

    public boolean isHistory() {
        return kind == SenderKind.history;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Opponent) || ((Opponent) o).kind != kind) return false;
        Opponent other = (Opponent) o;
        switch (kind) {
            case driver:
                return other.senderName.equals(senderName);
            case client:
            case history:
                return other.orderId == orderId;
            default:
                return true;
        }
    }

    @Override
    public int hashCode() {
        int key = kind == SenderKind.driver ? senderName.hashCode()
                : kind == SenderKind.client || kind == SenderKind.history ? orderId : 0;
        return kind.hashCode() * 31 + key;
    }
}
