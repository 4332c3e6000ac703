package ru.zenrenix.www.Storage.DriverMessage;

/**
 * State of an incoming message reported back to the server
 */
public enum ChatMessageState {
    cmdDelivered(1), cmdRead(2);

    private final int code;

    ChatMessageState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
