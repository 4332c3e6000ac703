/*
 * Holds a template's text and whether the template is the driver's own or came from the server;
 * both are fixed at construction.
 */
package ru.zenrenix.www.Storage.DriverMessage;

/**
 * A message template
 */
public class Template {
    private final String text;
    private final TemplateType type;

    public Template(String text, TemplateType type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public TemplateType getType() {
        return type;
    }
}
