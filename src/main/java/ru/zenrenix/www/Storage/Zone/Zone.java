package ru.zenrenix.www.Storage.Zone;

import java.io.Serializable;

/**
 * Тарифная зона
 */
public class Zone implements Serializable {
    public int id;
    public String name;
}
