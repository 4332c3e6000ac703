package ru.zenrenix.www.ui;

/**
 * Экран, которому сообщают, какой список заказов сейчас показан (код списка или id стоянки)
 */
public interface OrderListContract {
    void showingHomeOrderList(int parkId);

    void showingMyOrderList(int parkId);
}
