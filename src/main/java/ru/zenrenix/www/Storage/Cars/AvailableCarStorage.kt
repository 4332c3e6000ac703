package ru.zenrenix.www.Storage.Cars

import org.json.JSONArray
import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings

/**
 * Свободные автомобили, из которых водитель выбирает свой перед началом смены
 */
object AvailableCarStorage {
    /**
     * Сервер требует выбрать автомобиль перед сменой
     */
    val useAvailableCars: Boolean
        get() = ServerSettings.isUseAvailableCars()

    var cars = ArrayList<Car>()
        private set

    /**
     * Список от сервера: непустой открывает выбор (Core.availCarsSubject)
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
     * Выбранный автомобиль уходит на сервер, выбор закрывается
     */
    fun choose(car: Car) {
        Network.getInstance().sendSetCar(car.id)
        Core.availCarsSubject.onNext(false)
    }
}
