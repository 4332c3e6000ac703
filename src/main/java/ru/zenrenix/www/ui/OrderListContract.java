package ru.zenrenix.www.ui;

/**
 * A screen that is told which order list is shown now (list code or parking id)
 */
public interface OrderListContract {
    void showingHomeOrderList(int parkId);

    void showingMyOrderList(int parkId);
}
