/*
 * Each model owns one XmogPreferences, made along with the model and returned unchanged by every
 * getPreferences call.
 */
package com.zendazo.xmog;

/**
 * A model of one technology (such as Java) that the product works with, and its settings.
 */
public abstract class TechnologyModel {
    private XmogPreferences preferences = new XmogPreferences();

    public XmogPreferences getPreferences() {
        return preferences;
    }
}
