/*
 * Shows a Swing error dialog for a throwable and the chain of exceptions nested inside it. The
 * constructor flattens the chain into a list once; view builds the panel on the caller's thread
 * and queues run on the event thread, which shows the dialog. With more than one exception a combo
 * box picks which one's stack trace fills the text area, and the dialog's second button passes the
 * whole list to Mailer.
 */
package com.zendazo.util;

import com.zendazo.core.ZendazoExceptionIfc;
import com.zendazo.xmog.java.reflect.NotClasspathEntryException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ExceptionViewer implements Runnable, ActionListener {
    /**
     * Outermost exception first, as collected by unnestExceptions; every display and report
     * indexes into this list.
     */
    private ArrayList exceptions;
    private JPanel ui;
    private JComboBox combo;
    private JTextArea ta;
    private boolean isNested;

    private String initial = "Submit software defect report";
    private String title = "An error occurred";
    /**
     * Button order matters: the first becomes the dialog's YES result and the second its NO
     * result, which run tests for.
     */
    private String[] buttons = { "Close", initial };
    private String message;

    public ExceptionViewer(Throwable ex)                               { this(ex, null); }
    public ExceptionViewer(Throwable ex, String message)                {
        exceptions = unnestExceptions(ex);
        if(exceptions.size() > 1) {
            isNested = true;
        }
        else {
            isNested = false;
        }

        this.message = message;
    }

    /**
     * Follows nested causes through the four wrapper types it knows, adding each exception until
     * one has no nested exception or is of another type. For example, an InvocationTargetException
     * wrapping an IOException yields a list of two, the wrapper first.
     */
    public static ArrayList unnestExceptions(Throwable ex) {
        ArrayList exceptions = new ArrayList();
        Throwable nested;

        nested = null;
        Throwable nestingException = null;
        while(true) {
            exceptions.add(ex);
            nestingException = ex;
            nested = null;

            if(nestingException instanceof ZendazoExceptionIfc) {
                nested = ((ZendazoExceptionIfc) nestingException).getNestedException();
            }
            else if(nestingException instanceof ExceptionInInitializerError) {
                nested = ((ExceptionInInitializerError) nestingException).getException();
            }
            else if(nestingException instanceof InvocationTargetException) {
                nested = ((InvocationTargetException) nestingException).getTargetException();
            }
            else if(nestingException instanceof RemoteException) {
                // RemoteException keeps its cause in the public detail field, not behind a getter.
                nested = ((RemoteException) nestingException).detail;
            }
        
            if(nested == null) {
                break;
            }

            ex = nested;
        };

        return exceptions;
    }
      
    /**
     * The panel is built here and only shown later on the event thread, so ui must be set before
     * invokeLater.
     */
    public void view(boolean showTrace) {
        ui = makeUI(showTrace);
        SwingUtilities.invokeLater(this);
    }

    private JPanel makeUI(boolean showTrace) {
        JLabel label;
        JPanel base = new JPanel();

        base.setLayout(new BoxLayout(base, BoxLayout.Y_AXIS));

        if(message != null) {
            base.add(new JLabel(message));
        }

        int n = exceptions.size();

        if(isNested) {
            // With three exceptions in the list this reads "with 2 nested exception(s)", since the
            // first is the outer one.
            label = new JLabel("This exception was thrown (with " + (n - 1) + " nested exception(s)):");
        }
        else {
            label = new JLabel("This exception was thrown:");
        }
        base.add(label);
   
        base.add(Box.createVerticalStrut(10));

        JComponent comp;
        if(isNested) {
            combo = new JComboBox(new ExceptionsModel(exceptions));
            combo.setSelectedIndex(0);
            combo.addActionListener(this);
            comp = combo;
        }
        else {
            // Messages longer than 80 characters are cut to 80 plus "...", with the full text kept
            // in the tooltip; a null message falls back to toString, which still shows the class
            // name.
            String msg = ((Throwable) exceptions.get(0)).getLocalizedMessage();
            if(msg != null) {
                if(msg.length() > 80) {
                    comp = new JLabel(msg.substring(0, 80) + "...");
                    comp.setToolTipText(msg);
                }
                else {
                    comp = new JLabel(msg);
                }
            }
            else {
                comp = new JLabel(exceptions.get(0).toString());
            }
        }
        base.add(comp);

        if(showTrace) {
            base.add(Box.createVerticalStrut(10));

            ta = new JTextArea(20, 80);
            ta.setEditable(false);
       
            base.add(new JScrollPane(ta));

            // Shows the outermost trace first, matching the combo box's initial selection of index
            // 0.
            displayStackTrace(0);
        }

        return base;
    }
  
    public void run() {
        // Clicking "Submit software defect report" returns NO_OPTION and sends the report; "Close"
        // or closing the window returns another value and does nothing more.
        if(JOptionPane.showOptionDialog(null, ui,
                                        title,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE,
                                        null,
                                        buttons,
                                        initial) == JOptionPane.NO_OPTION) {
            mailException();
        }
    }

    /**
     * Fired by the combo box, the only component this viewer listens to, when the selection
     * changes.
     */
    public void actionPerformed(ActionEvent e) {
        displayStackTrace(combo.getSelectedIndex());
    }

    private void displayStackTrace(int which) {
        // The text area only exists when the trace is shown.
        if(ta == null) {
            return;
        }
        ta.setText(getStackTrace(which));
    }
  
    private String getStackTrace(int which) {
        Throwable t = (Throwable) exceptions.get(which);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Exceptions of the product's own interface print through superPrintStackTrace instead of
        // printStackTrace.
        if(t instanceof ZendazoExceptionIfc) {
            ((ZendazoExceptionIfc)t).superPrintStackTrace(pw);
        }
        else {
            t.printStackTrace(pw);
        }
        return sw.getBuffer().toString();
    }

    private void mailException() {
        Mailer.getInstance().handleStackTrace(exceptions);
    }

    /**
     * Returns Mailer's text form of the exception list without showing any dialog.
     */
    public String dump() {
        return Mailer.getInstance().dumpStackTrace(exceptions);
    }

    public static void main(String[] args) {
        Exception ex = new Exception("test exception");
        System.out.println(ex.getLocalizedMessage());
        new ExceptionViewer(ex).view(true);
        new ExceptionViewer(new NotClasspathEntryException("foo", ex)).view(true);
    }

    /**
     * Serves the list directly. Each entry is the exception itself, shown by its toString(), so
     * an exception with no message still shows its class, and equal messages stay apart.
     */
    static class ExceptionsModel extends DefaultComboBoxModel {
        ArrayList exs;

        ExceptionsModel(ArrayList exs) {
            this.exs = exs;
        }

        public int getSize() {
            return exs.size();
        }

        public Object getElementAt(int i) {
            return exs.get(i);
        }
    }
}
