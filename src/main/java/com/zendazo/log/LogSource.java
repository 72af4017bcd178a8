/*
 * A thin wrapper that maps a numeric importance to logger levels; every instance shares the same
 * named logger.
 */
package com.zendazo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to the java.util.logging logger "com.zendazo". Levels run from 0 (important) to 4
 * (chatter) and map to WARNING, INFO, FINE, FINER and FINEST.
 */
public class LogSource {
    private static final Level[] LEVELS = {
        Level.WARNING, Level.INFO, Level.FINE, Level.FINER, Level.FINEST
    };
    private Logger logger = Logger.getLogger("com.zendazo");

    public void log(int level, String msg) {
        // Levels out of range are clamped: -1 logs at WARNING, 2 at FINE and 9 at FINEST.
        logger.log(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))], msg);
    }

    public void log(Throwable t, String msg) {
        logger.log(Level.WARNING, msg, t);
    }

    /**
     * With no level given, the message is treated as important and logged at WARNING.
     */
    public void log(String msg) {
        log(0, msg);
    }
}
