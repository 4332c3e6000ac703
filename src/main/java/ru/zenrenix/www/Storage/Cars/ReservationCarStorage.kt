package ru.zenrenix.www.Storage.Cars

import org.json.JSONArray
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.interfaces.UpdateListener

/**
 * Car reservation: cars available for reservation and the one reserved by the driver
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
     * Return home: when reserving, only with a reserved car
     */
    fun needShowReturnHome(): Boolean = !menuCarReservationVisible || reservedCarId != 0

    /**
     * Reserve a car or cancel its reservation
     */
    fun reserve(car: Car) {
        Network.getInstance().sendReserveCar(if (car.id == reservedCarId) 0 else car.id)
    }
}
