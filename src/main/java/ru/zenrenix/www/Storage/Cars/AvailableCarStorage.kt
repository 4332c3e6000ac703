package ru.zenrenix.www.Storage.Cars

import org.json.JSONArray
import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings

/**
 * Free cars from which the driver chooses his own before the shift starts
 */
object AvailableCarStorage {
    /**
     * The server requires choosing a car before the shift
     */
    val useAvailableCars: Boolean
        get() = ServerSettings.isUseAvailableCars()

    var cars = ArrayList<Car>()
        private set

    /**
     * List from the server: a non-empty one opens the choice (Core.availCarsSubject)
     */
    fun set(list: JSONArray?) {
        cars = Car.list(list)
        if (cars.isEmpty()) {
            Core.showToast(R.string.s_no_cars)
            Core.updateHome()
        }
        Core.availCarsSubject.onNext(cars.isNotEmpty())
    }

    /**
     * The chosen car goes to the server, the choice closes
     */
    fun choose(car: Car) {
        Network.getInstance().sendSetCar(car.id)
        Core.availCarsSubject.onNext(false)
    }
}
