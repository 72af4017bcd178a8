/*
 * One accessor, getTechModel, exposes whatever TechnologyModel the implementing object holds.
 */
package com.zendazo.xmog;

/**
 * Implemented by objects that hold a technology model, such as the value a script leaves in tm.
 */
public interface HasTechnologyModel {
    public TechnologyModel getTechModel();
}
