package ru.zenrenix.www.view;

/**
 * Rows of the "Ещё" menu (MenuProfilePanel); a row's name is an item of R.array.menu_items
 */
public enum MenuItems {
    CarReservation, PhotoInspection, Rating, Distrib, Filter, Navigation, Priority, Call, Balance,
    Purse, BankCard, Shifts, OnBoardComp, OrdersHist, Settings, Instruction, About, Exit, ReturnHome;

    public String getItemName() {
        return name();
    }
}
