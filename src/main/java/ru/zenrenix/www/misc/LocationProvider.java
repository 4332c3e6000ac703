package ru.zenrenix.www.misc;

/**
 * Источник координат; constantValue уходит на сервер вместе с координатами
 */
public enum LocationProvider {
    standardGPS(0),
    standardNetwork(1),
    googleApiGPS(2),
    googleApiUnknown(3);

    public final int constantValue;

    LocationProvider(int constantValue) {
        this.constantValue = constantValue;
    }
}
