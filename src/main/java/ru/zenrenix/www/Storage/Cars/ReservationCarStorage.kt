package ru.zenrenix.www.Storage.Cars

import org.json.JSONArray
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.interfaces.UpdateListener

/**
 * Бронирование автомобиля: автомобили, доступные для брони, и забронированный водителем
 */
object ReservationCarStorage {
    val menuCarReservationVisible: Boolean
        get() = ServerSettings.isUseCarReservation()

    var cars = ArrayList<Car>()
        private set
    var reservedCarId = 0
        private set
    var updateListener: UpdateListener? = null

    fun set(list: JSONArray?, reservedId: Int) {
        cars = Car.list(list)
        reservedCarId = reservedId
        updateListener?.update()
    }

    /**
     * Возврат домой: при бронировании — только с забронированным автомобилем
     */
    fun needShowReturnHome(): Boolean = !menuCarReservationVisible || reservedCarId != 0

    /**
     * Забронировать автомобиль или снять с него бронь
     */
    fun reserve(car: Car) {
        Network.getInstance().sendReserveCar(if (car.id == reservedCarId) 0 else car.id)
    }
}
