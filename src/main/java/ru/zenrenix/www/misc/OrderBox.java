package ru.zenrenix.www.misc;

import java.io.Serializable;

import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.service.TaximeterData;

/**
 * The current order with its state, taximeter and bill, to be kept between launches
 * (utils.OrderStorage).
 */
public class OrderBox implements Serializable {
    private int orderId;
    private int orderMsgId;
    public final OrderListItem order;
    public final Enums.OrderState state;
    public final TaximeterData.Meter meter;
    public final Bill bill;

    public OrderBox(OrderListItem order, Enums.OrderState state, TaximeterData.Meter meter, Bill bill) {
        this.orderId = order.id;
        this.order = order;
        this.state = state;
        this.meter = meter;
        this.bill = bill;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setOrderMsgId(int orderMsgId) {
        this.orderMsgId = orderMsgId;
    }

    /**
     * The app creates no "on-board" orders: all orders come from the server
     */
    public boolean isBorder() {
        return false;
    }
}
