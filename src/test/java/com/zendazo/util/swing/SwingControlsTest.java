/*
 * Exercises several Swing helpers: FilesDropTarget handing dropped file lists to a FilesReceiver,
 * CMPopupMenu telling its items before it shows, CMStatusBar's pane layout, and CMDesktopManager's
 * frame selection on an MDIParent desktop. Components are built and checked on the event thread
 * through onEdt. They are shown in a JFrame that closeFrame disposes after each test.
 */
package com.zendazo.util.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zendazo.core.swing.FilesReceiver;
import com.zendazo.xmog.swing.MDIParent;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.util.Arrays;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;

public class SwingControlsTest {

    /**
     * Set by show and disposed after each test; it stays null in a test that shows nothing.
     */
    private JFrame frame;

    @After
    public void closeFrame() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    private interface SwingWork {
        void run() throws Exception;
    }

    /**
     * invokeAndWait cannot pass on the work's checked exceptions, so the lambda keeps the one
     * thrown in a one-element array and rethrows it on the calling thread. A failed assertion is
     * an Error, so it skips the catch and still fails the test through invokeAndWait.
     */
    private static void onEdt(SwingWork work) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                work.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private void show(java.awt.Component c) throws Exception {
        onEdt(() -> {
            frame = new JFrame();
            frame.add(c, BorderLayout.CENTER);
            // A 400 by 300 frame gives the status bar room beyond its fixed panes.
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
    }

    /**
     * Records what FilesDropTarget calls on it; ok is the fixed answer of areFilesOk.
     */
    static class Receiver implements FilesReceiver {
        boolean ok;
        File[] received;
        boolean rejected;

        Receiver(boolean ok) {
            this.ok = ok;
        }

        public boolean areFilesOk(File[] files) {
            return ok;
        }

        public void receiveFiles(File[] files) {
            received = files;
        }

        public void rejectedDrop() {
            rejected = true;
        }
    }

    /**
     * Calls drop directly with a built event instead of a real drag; the transferable offers only
     * javaFileListFlavor and returns the given files as a list.
     */
    private static void drop(FilesReceiver receiver, File[] files) {
        FilesDropTarget target = new FilesDropTarget(receiver);
        Transferable fileList = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }
            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        // A DropTarget over a throwaway panel supplies the event's context, and the anonymous
        // subclass overrides accept and reject, so no drag session is needed.
        target.drop(new DropTargetDropEvent(new DropTarget(new JPanel(), target).getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            boolean accepted;

            public Transferable getTransferable() {
                return fileList;
            }

            // As with a drop from the desktop, an accepted drop can no longer be rejected.
            public void acceptDrop(int action) {
                accepted = true;
            }

            // Throws only if the drop was accepted first, so a target that accepts and then
            // rejects fails the test.
            public void rejectDrop() {
                if (accepted) {
                    throw new InvalidDnDOperationException("invalid rejectDrop()");
                }
            }
        });
    }

    @Test
    public void droppedFilesGoToTheReceiverThatAcceptsThem() {
        File[] files = {new File("/tmp/a.jar"), new File("/tmp/b.jar")};
        Receiver accepting = new Receiver(true);
        drop(accepting, files);
        // The receiver gets the same files in the same order, and the drop is not rejected.
        assertArrayEquals(files, accepting.received);
        assertFalse(accepting.rejected);

        Receiver refusing = new Receiver(false);
        drop(refusing, files);
        // A refused drop reaches rejectedDrop, and receiveFiles is never called.
        assertNull(refusing.received);
        assertTrue(refusing.rejected);
    }

    /**
     * Counts the willBecomeVisible calls and notes whether the popup was already visible at the
     * time.
     */
    static class CheckedItem extends JMenuItem implements NeedsWillBecomeVisible {
        int calls;
        boolean menuVisibleWhenCalled;

        public void willBecomeVisible() {
            calls++;
            menuVisibleWhenCalled = getParent().isVisible();
        }
    }

    @Test
    public void popupMenuTellsItsItemsBeforeItShows() throws Exception {
        CMPopupMenu popup = new CMPopupMenu();
        CheckedItem item = new CheckedItem();
        popup.add(new JMenuItem("plain"));
        popup.add(item);
        JPanel panel = new JPanel();
        show(panel);
        onEdt(() -> popup.show(panel, 10, 10));
        // One call for one show, made while the popup was still hidden, so the notice comes before
        // the menu shows.
        assertEquals(1, item.calls);
        assertFalse(item.menuVisibleWhenCalled);
        assertTrue(popup.isVisible());
        onEdt(() -> popup.setVisible(false));
    }

    @Test
    public void statusBarShowsItsItems() throws Exception {
        CMStatusBar bar = new CMStatusBar();
        // A fixed pane of 80 pixels, then a relative pane.
        StatusItem fixed = bar.addStatusPaneAbsolute(80);
        StatusItem relative = bar.addStatusPaneRelative(100);
        fixed.setText("Ready");
        relative.setText("3 sessions");
        show(bar);
        onEdt(() -> {
            JLabel first = (JLabel) bar.getComponent(0);
            JLabel second = (JLabel) bar.getComponent(1);
            assertEquals("Ready", first.getText());
            assertEquals("3 sessions", second.getText());
            assertTrue(first.isShowing() && second.isShowing());
            // The relative pane is last, and it reaches the bar's right edge.
            assertEquals(bar.getWidth(), second.getX() + second.getWidth());
        });
    }

    @Test
    public void statusBarKeepsFixedPaneWidths() throws Exception {
        CMStatusBar bar = new CMStatusBar();
        bar.addStatusPaneAbsolute(120).setText("Ready");
        // The text does not fit in 60 pixels, yet the pane stays 60 wide: fixed panes do not grow
        // to fit their text.
        bar.addStatusPaneAbsolute(60).setText("Connected to the server");
        bar.addStatusPaneRelative(100).setText("3 sessions");
        show(bar);
        onEdt(() -> {
            JLabel ready = (JLabel) bar.getComponent(0);
            assertEquals(120, ready.getWidth());
            assertEquals(60, bar.getComponent(1).getWidth());
            // All panes share one height.
            assertEquals(bar.getComponent(2).getHeight(), ready.getHeight());
            assertEquals(bar.getWidth(), bar.getComponent(2).getX() + bar.getComponent(2).getWidth());
        });
    }

    /**
     * MDIParent declares nothing this class has to implement, so a plain JDesktopPane is enough to
     * take part.
     */
    static class Desktop extends JDesktopPane implements MDIParent {
    }

    @Test
    public void desktopManagerActivatesFramesThroughTheMDIParent() throws Exception {
        Desktop desktop = new Desktop();
        desktop.setDesktopManager(new CMDesktopManager());
        JInternalFrame a = new JInternalFrame("a");
        JInternalFrame b = new JInternalFrame("b");
        show(desktop);
        onEdt(() -> {
            // Each frame is sized and made visible before it is added, since a new JInternalFrame
            // starts hidden and with zero size.
            for (JInternalFrame f : new JInternalFrame[] {a, b}) {
                f.setSize(100, 100);
                f.setVisible(true);
                desktop.add(f);
            }
            a.setSelected(true);
            assertSame(a, desktop.getSelectedFrame());
            // Selecting b takes the selection from a; deselecting b then leaves the desktop with
            // no selected frame.
            b.setSelected(true);
            assertSame(b, desktop.getSelectedFrame());
            assertFalse(a.isSelected());
            b.setSelected(false);
            assertNull(desktop.getSelectedFrame());
        });
    }
}
