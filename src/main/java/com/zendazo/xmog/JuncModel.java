/*
 * An eager singleton: the one instance is made when the class initialises, and getInstance always
 * returns it.
 */
package com.zendazo.xmog;

/**
 * The global model, whose preferences apply when no other model is selected.
 */
public class JuncModel extends TechnologyModel {
    private static JuncModel instance = new JuncModel();

    public static JuncModel getInstance() {
        return instance;
    }
}
