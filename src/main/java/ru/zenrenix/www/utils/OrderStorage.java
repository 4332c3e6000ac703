/*
 * Keeps each OrderBox as a serialized file in the app's private files directory, named by order id
 * plus ".ts" for simple orders or ".tb" for border orders. saveOrderBox records the message id,
 * assigns a border id when needed and writes the file; loadOrderBoxes reads every matching file
 * back, and removeOrder deletes one. Message ids and generated border ids exist only in the
 * singleton's memory, so msgIdExists knows only ids saved through this instance since the process
 * started. Which orders exist is decided solely by listing the directory.
 */
package ru.zenrenix.www.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.OrderBox;

public class OrderStorage {

    private static final String ORDER_TYPE_SIMPLE = ".ts";
    private static final String ORDER_TYPE_BORDER = ".tb";
    private ArrayList<Integer> mMsgIds;
    private ArrayList<Integer> mBorderIds;

    private static OrderStorage instance;

    /**
     * The unsynchronized read serves the common case; the second read under the class lock keeps
     * two threads from each creating an instance.
     */
    public static OrderStorage getInstance() {
        OrderStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (OrderStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OrderStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Looks only for a ".ts" file, so a border order never counts as existing here.
     */
    public boolean orderExists(int orderId) {
        return new File(Core.getApplication().getFilesDir(),
                orderId + ORDER_TYPE_SIMPLE).exists();
    }

    /**
     * A border box still holding -1 gets a generated id before the file name is built, so it is
     * written under the new id. MODE_PRIVATE replaces any earlier box with the same id and type.
     * Failures are logged and swallowed, and the message id stays recorded.
     */
    public synchronized void saveOrderBox(int msgId, OrderBox ob) {
        try {
            addNewMsgId(msgId);
            ob.setOrderMsgId(msgId);

            if (ob.isBorder() && ob.getOrderId() == -1) {
                ob.setOrderId(genBorderId());
            }

            ObjectOutputStream stream = new ObjectOutputStream(
                    Core.getApplication().openFileOutput(ob.getOrderId() + getExtensionByOrderTyp(ob.isBorder()), Context.MODE_PRIVATE));
            try {
                stream.writeObject(ob);
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * InvalidClassException means the stored data no longer matches the OrderBox class, so the
     * file is deleted and null returned; other failures return null and keep the file. Closing the
     * FileInputStream also releases what the ObjectInputStream reads.
     */
    private OrderBox loadOrderBox(String fileName) {
        OrderBox orderBox = null;

        ObjectInputStream stream = null;
        try {

            FileInputStream in = Core.getApplication().openFileInput(fileName);
            try {
                stream = new ObjectInputStream(in);
                orderBox = (OrderBox) stream.readObject();
            } finally {
                in.close();
            }

        } catch (InvalidClassException e) {
            orderBox = null;
            removeFile(fileName);
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
        }
        return orderBox;
    }

    /**
     * Boxes that fail to load are left out, so the list can be shorter than the file count; its
     * order follows File.listFiles.
     */
    public synchronized ArrayList<OrderBox> loadOrderBoxes() {
        ArrayList<OrderBox> r = new ArrayList<>();
        ArrayList<String> orderFiles = getFilesNames();
        for (String orderFile : orderFiles) {
            try {
                OrderBox ob = loadOrderBox(orderFile);
                if (ob != null) {
                    r.add(ob);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return r;
    }

    public void removeOrder(int msgId, int orderId, boolean isBorder) {
        removeMsgId(msgId);
        removeFile(orderId + getExtensionByOrderTyp(isBorder));
    }

    private void removeFile(String fileName) {
        new File(Core.getApplication().getFilesDir(), fileName).delete();
    }

    /**
     * Bare names, not paths, because openFileInput expects a name inside the files directory.
     */
    private ArrayList<String> getFilesNames() {
        ArrayList<String> files = new ArrayList<>();
        File filesDir = Core.getApplication().getFilesDir();
        if (filesDir != null) {
            File[] listFiles = filesDir.listFiles();
            if (listFiles != null) {
                for (File it : listFiles) {
                    if (it.getPath().endsWith(ORDER_TYPE_SIMPLE) || it.getPath().endsWith(ORDER_TYPE_BORDER)) {
                        files.add(it.getName());
                    }
                }
            }
        }
        return files;
    }

    public int getSimpleOrderCount() {
        int orderCount = 0;
        File[] listFiles = Core.getApplication().getFilesDir().listFiles();
        if (listFiles != null) {
            for (File it : listFiles) {
                if (it.getPath().endsWith(ORDER_TYPE_SIMPLE)) {
                    orderCount++;
                }
            }
        }
        return orderCount;
    }

    private int getBorderOrderCount() {
        int orderCount = 0;
        File[] listFiles = Core.getApplication().getFilesDir().listFiles();
        if (listFiles != null) {
            for (File it : listFiles) {
                if (it.getPath().endsWith(ORDER_TYPE_BORDER)) {
                    orderCount++;
                }
            }
        }
        return orderCount;
    }

    /**
     * Duplicates are kept, and removeMsgId drops one occurrence per call.
     */
    private void addNewMsgId(int msgId) {
        if (mMsgIds == null) {
            mMsgIds = new ArrayList<>();
        }
        mMsgIds.add(msgId);
    }

    /**
     * Boxing to Integer selects remove(Object), which removes the value; a plain int would call
     * remove(int index).
     */
    private void removeMsgId(int msgId) {
        if (mMsgIds != null)
            mMsgIds.remove(new Integer(msgId));
    }

    public boolean msgIdExists(int msgId) {
        return (mMsgIds != null) && mMsgIds.contains(msgId);
    }

    /**
     * Recording the id lets later calls stay above it without scanning the files again.
     */
    private int genBorderId() {
        int borderId = genNextBorderId();
        mBorderIds.add(borderId);
        return borderId;
    }

    /**
     * The candidate is one above the highest id seen, in whatever order: ids 3, 1, 2 give 4. The
     * first call seeds from every stored box, both ".ts" and ".tb"; later calls see the ids given
     * since, each above those. The nested loadOrderBoxes call re-enters the same monitor
     * saveOrderBox already holds.
     */
    private int genNextBorderId() {
        int result = 1;
        // With no ".tb" file present the scan is skipped and the first id is 1, whatever ".ts" ids
        // are stored.
        if (mBorderIds == null) {
            mBorderIds = new ArrayList<>();
            if (getBorderOrderCount() > 0) {
                ArrayList<OrderBox> orderBoxes = loadOrderBoxes();
                if (orderBoxes != null) {
                    for (OrderBox it : orderBoxes) {
                        result = Math.max(result, it.getOrderId() + 1);
                    }
                }
            }
        } else {
            for (Integer mBorderId : mBorderIds) {
                result = Math.max(result, mBorderId + 1);
            }
        }
        return result;
    }

    private String getExtensionByOrderTyp(boolean isBorder) {
        return isBorder ? ORDER_TYPE_BORDER : ORDER_TYPE_SIMPLE;
    }
}
