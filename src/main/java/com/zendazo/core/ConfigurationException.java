/*
 * A runtime exception whose message can be built later from an object list set after construction.
 */
package com.zendazo.core;

import java.util.Arrays;

/**
 * Reports a faulty or missing part of the configuration. The objects set with setObjectArray name
 * what is missing; without a message they make up the message.
 */
public class ConfigurationException extends RuntimeException {
    private Object[] objects;

    public ConfigurationException(Throwable cause, String msg) {
        super(msg, cause);
    }

    public void setObjectArray(Object[] objects) {
        this.objects = objects;
    }

    public String getMessage() {
        String msg = super.getMessage();
        // An explicit message wins; without one, objects {"a", 3} give "[a, 3]", and a null array
        // leaves the message null.
        if (msg == null && objects != null) {
            msg = Arrays.asList(objects).toString();
        }
        return msg;
    }
}
