package ru.zenrenix.www.Storage.Shift;

/**
 * Экран, которому ShiftListPresenter отдаёт список смен для выбора
 */
public interface ShiftListContract {
    void showList(ShiftList shiftList);
}
