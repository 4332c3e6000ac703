package ru.zenrenix.www.misc;

/**
 * Location source; constantValue goes to the server along with the coordinates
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
