/*
 * The constants run from widest to narrowest access; JavaClass.getVisibility picks one from the
 * reflection modifiers.
 */
package com.zendazo.xmog.java;

/**
 * The access level of a Java class or member.
 */
public enum JavaVisibility
{
    PUBLIC, PROTECTED, PACKAGE, PRIVATE
}
