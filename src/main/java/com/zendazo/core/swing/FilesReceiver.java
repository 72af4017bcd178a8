/*
 * Callbacks for a drop: one vets the files, one takes them, and one hears about a refused drop.
 */
package com.zendazo.core.swing;

import java.io.File;

/**
 * Vets and takes the files dropped on a component through a FilesDropTarget.
 */
public interface FilesReceiver {
    public boolean areFilesOk(File[] files);
    public void receiveFiles(File[] files);
    public void rejectedDrop();
}
