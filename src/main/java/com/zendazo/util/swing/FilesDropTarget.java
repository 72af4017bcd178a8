package com.zendazo.util.swing;

import com.zendazo.core.swing.FilesReceiver;
import com.zendazo.log.LogSource;
import com.zendazo.util.ExceptionViewer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Drop Target Listener for a component that accepts files as drops.
 * An implementation of the FilesReceiver interface is required to
 * vet the dropped files.
 */
public class FilesDropTarget
implements DropTargetListener {
	private FilesReceiver fr;
	private LogSource log = new LogSource();

	public FilesDropTarget(FilesReceiver fr) {
		this.fr = fr;
	}

	//
	// DropTargetListener interface methods
	//
	public void dragExit(DropTargetEvent event) {}
	public void dragOver(DropTargetDragEvent event) {}
	public void dropActionChanged(DropTargetDragEvent event) {}

	/**
	 * A drag without a file list is refused on entry, and dragOver does not check again.
	 */
	public void dragEnter(DropTargetDragEvent event) {
		if (!isDragOk(event)) {
			event.rejectDrag();
		}
	}

	public void drop(DropTargetDropEvent event) {
		Transferable transferable = event.getTransferable();

		// We only accept file lists.
		//
		try {
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				// The drop must be accepted before its transfer data can be read.
				event.acceptDrop(DnDConstants.ACTION_COPY);
				List fileList = (List)
					transferable.getTransferData(DataFlavor.javaFileListFlavor);
				// A list element that is not a File throws ArrayStoreException, which is caught
				// below as a RuntimeException.
				File[] files = (File[])fileList.toArray(new File[0]);
				boolean filesOk = fr.areFilesOk(files);
				// The source is told the receiver's verdict; an accepted drop cannot be rejected
				// as well. The receiver gets the files only when it approved them, and otherwise
				// it is notified of the rejection.
				event.getDropTargetContext().dropComplete(filesOk);
				if (filesOk) {
					fr.receiveFiles(files);
				}
				else {
					fr.rejectedDrop();
				}
			}
			else {
				log.log(3, "MDIP: drop Rejected, unsupported data flavor: "+
						transferable);
				rejectDrop(event);
			}
		}
		// Both are thrown by getTransferData, after the drop was accepted, so it is completed as
		// failed rather than rejected.
		catch (IOException ex) {
			log.log(ex, "MDIP: Couldn't complete drop");
			event.getDropTargetContext().dropComplete(false);
		}
		catch (UnsupportedFlavorException ex) {
			log.log(ex, "MDIP: Couldn't complete drop");
			event.getDropTargetContext().dropComplete(false);
		}
		catch (RuntimeException e) {
			log.log(e, "FDT: caught during drop");
			(new ExceptionViewer(e, "Caught during drop")).view(true);
		}
	}

	/**
	 * Protected so subclasses can change how a refused drop is handled.
	 */
	protected void rejectDrop(DropTargetDropEvent event) {
		event.rejectDrop();
	}

	private boolean isDragOk(DropTargetDragEvent event) {
		if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return  true;
		}
		return false;
	}
}
