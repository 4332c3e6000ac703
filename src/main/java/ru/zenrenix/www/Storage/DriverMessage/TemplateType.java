package ru.zenrenix.www.Storage.DriverMessage;

/**
 * System templates come from the server, user templates are the driver's own
 */
public enum TemplateType {
    User, System
}
