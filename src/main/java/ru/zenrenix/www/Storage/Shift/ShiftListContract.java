package ru.zenrenix.www.Storage.Shift;

/**
 * Screen to which ShiftListPresenter gives the list of shifts to choose from
 */
public interface ShiftListContract {
    void showList(ShiftList shiftList);
}
