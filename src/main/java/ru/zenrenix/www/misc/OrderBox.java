package ru.zenrenix.www.misc;

import java.io.Serializable;

import ru.zenrenix.www.Bill.Bill;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.service.TaximeterData;

/**
 * Текущий заказ с его состоянием, таксометром и счётом — для хранения между запусками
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
     * Заказов "с борта" приложение не создаёт: все заказы приходят с сервера
     */
    public boolean isBorder() {
        return false;
    }
}
