package ru.zenrenix.www.Storage.Photo;

import java.io.Serializable;

/**
 * One angle of the car to photograph, as the server lists it.
 */
public class CameraAngle implements Serializable {
    public int id;
    public String name;

    public CameraAngle(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof CameraAngle && ((CameraAngle) object).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
