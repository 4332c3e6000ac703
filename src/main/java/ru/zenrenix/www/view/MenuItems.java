package ru.zenrenix.www.view;

/**
 * Строки меню "Ещё" (MenuProfilePanel); имя строки — элемент R.array.menu_items
 */
public enum MenuItems {
    CarReservation, PhotoInspection, Rating, Distrib, Filter, Navigation, Priority, Call, Balance,
    Purse, BankCard, Shifts, OnBoardComp, OrdersHist, Settings, Instruction, About, Exit, ReturnHome;

    public String getItemName() {
        return name();
    }
}
