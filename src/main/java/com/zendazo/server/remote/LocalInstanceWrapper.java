/*
 * Holds one local object, set at construction or later through setLocalInstance, which
 * LocalInstanceWrapperMap hands out as that object's wrapper.
 */
package com.zendazo.server.remote;

public class LocalInstanceWrapper {

    private Object localInstance;

    protected LocalInstanceWrapper () {
    }

    protected LocalInstanceWrapper (Object localInstance) {
        this.localInstance = localInstance;
    }

    protected Object getLocalInstance () {
        return localInstance;
    }

    protected void setLocalInstance (Object localInstance) {
        this.localInstance = localInstance;
    }

}
