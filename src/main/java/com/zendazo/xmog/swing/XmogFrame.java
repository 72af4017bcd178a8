/*
 * A lazy singleton JFrame; getXmogFrame is synchronized on the class, so concurrent first calls
 * create just one frame.
 */
package com.zendazo.xmog.swing;

import com.zendazo.xmog.TechnologyModel;

import javax.swing.JFrame;

/**
 * The application's one frame. It is created on first use and not shown by this program.
 */
public class XmogFrame extends JFrame {
    private static XmogFrame frame;

    public static synchronized XmogFrame getXmogFrame() {
        if (frame == null) {
            // In a headless JVM the JFrame constructor throws HeadlessException, so this first
            // call fails there.
            frame = new XmogFrame();
        }
        return frame;
    }

    /**
     * The model selected in the frame, or null when none is. No model can be selected in this
     * program, so it is always null.
     */
    public TechnologyModel getSelectedModel() {
        return null;
    }
}
