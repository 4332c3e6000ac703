package ru.zenrenix.www.Storage.DriverMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Older storage format of the chats: a chain of messages for each opponent's name. It is only
 * read, and converted to ChatList once.
 */
public class MessageChains extends HashMap<String, ArrayList<ChatMessage>> {
    private static final long serialVersionUID = 1L;
}
