/*
 * Runs a Swing install wizard: it loads a list of screen classes named in the install properties,
 * shows one at a time in the center of the frame, and rebuilds a bottom button bar for each screen
 * from the buttons that screen asks for. setProperties must be called before init, because
 * initScreens reads the properties. Every button click and the Escape and Left-arrow keys reach
 * onButton through the shared listener lAct. onButton then asks to confirm exit, hands off to
 * Setup.finish, or moves iCurScreen forward or back. iCurScreen is the shared position in
 * allScreens that every update method reads.
 */
package com.zendazo.util.install;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.border.EmptyBorder;

public class DefaultInstallShell extends JFrame implements GUIInstallShell {
    private InstallProperties props;
    /**
     * Maps each command string to its JButton and is filled by initButtons; a command with no
     * entry makes getButton return null.
     */
    private HashMap allButtons;
    private ArrayList allScreens;
    /**
     * Index into allScreens of the screen now shown. initScreens resets it to 0, and only
     * onYesOrOkOrNext and onPrev move it, each guarded so it stays within 0..size-1.
     */
    private int iCurScreen;
    /**
     * Created in the constructor and handed out by getSettings; the shell itself never writes to
     * it.
     */
    private HashMap allSettings;

    /**
     * Common button width computed by initButtons; updateButtons uses it as the width of the empty
     * struts so that missing buttons do not shift the others.
     */
    private int widthButtons;
    private JPanel jpButtons;
    private JTextArea taMessage;
    private JLabel lScreenIndex;

    /**
     * The only listener shared by every button and both key bindings; the action command is the
     * button's key string, which onButton dispatches on.
     */
    private ActionListener lAct = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            DefaultInstallShell.this.onButton(e.getActionCommand());
        }
    };
    
    public DefaultInstallShell() {
        allSettings = new HashMap();
        // The window's close box does not dispose the frame on its own; leaving normally goes
        // through the exit confirmation in onNoOrCancelOrExit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * Builds the message area and the button bar.
     */
    public void initGraphics() {
        // The vertical box stacks the message row above the button row and sits at SOUTH, leaving
        // CENTER free for the screen that setScreen adds.
        Box box = Box.createVerticalBox();
        Box box2 = Box.createHorizontalBox();

        getContentPane().setLayout(new BorderLayout());
        jpButtons = new JPanel();
        jpButtons.setBorder(new EmptyBorder(5, 5, 5, 5));
        jpButtons.setLayout(new BoxLayout(jpButtons, BoxLayout.X_AXIS));

        lScreenIndex = new JLabel();
        taMessage = new JTextAreaNoFocus();
        taMessage.setWrapStyleWord(true);
        taMessage.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Matching the panel background makes the message area read as plain text rather than as
        // an input field.
        taMessage.setBackground(jpButtons.getBackground());

        // Glue on both sides centers the message horizontally.
        box2.add(Box.createHorizontalGlue());
        box2.add(taMessage);
        box2.add(Box.createHorizontalGlue());

        box.add(box2);

        box.add(jpButtons);

        getContentPane().add(box, BorderLayout.SOUTH);
    }

    public void init() {
        // The order matters. Screens built in initScreens may call getButton during their own
        // init, so the buttons must exist first. setScreen calls updateButtons, which needs
        // jpButtons and lScreenIndex from initGraphics.
        initButtons();
        initScreens();
        initGraphics();
        // With zero screens configured nothing is shown, and any later getCurrentStep call would
        // fail on the empty list.
        if (allScreens.size() > 0) {
            setScreen((InstallScreen)allScreens.get(0));
        }
    }

    /**
     * Initialize all the buttons.
     */
    protected void initButtons() {
        allButtons = new HashMap();
        allButtons.put(CANCEL, new JButton("Cancel"));
        allButtons.put(EXIT, new JButton("Exit"));
        allButtons.put(FINISH, new JButton("Finish"));
        allButtons.put(NEXT, new JButton("Next > "));
        allButtons.put(NO, new JButton("No"));
        allButtons.put(OK, new JButton("OK"));
        allButtons.put(PREV, new JButton(" < Back"));
        allButtons.put(YES, new JButton("Yes"));

        int maxWidth;

        maxWidth = 0;
        // The first pass wires each listed button and finds the widest preferred width; for
        // example, widths of 60, 75 and 82 give maxWidth 82.
        for (int i = 0; i < ALL_BUTTONS.length; i++) {
            JButton b = getButton(ALL_BUTTONS[i]);
            b.setActionCommand(ALL_BUTTONS[i]);
            b.addActionListener(lAct);
            if (b.getPreferredSize().width > maxWidth) {
                maxWidth = b.getPreferredSize().width;
            }
        }

        // The second pass pins every button to that width as its preferred, minimum and maximum
        // size, so BoxLayout neither stretches nor shrinks them. Each button keeps its own
        // preferred height.
        for (int i = 0; i < ALL_BUTTONS.length; i++) {
            JButton b = getButton(ALL_BUTTONS[i]);
            Dimension dim0;

            dim0 = b.getPreferredSize();
            dim0.width = maxWidth;
            b.setPreferredSize(dim0);
            b.setMinimumSize(dim0);
            b.setMaximumSize(dim0);
        }
        widthButtons = maxWidth;
    }

    /**
     * Load all of the screen classes.
     * ("com.zendazo.util.install.screen" + index) names the class
     * 'ScreenName' to load; loading stops at the first missing index.
     */
    protected void initScreens() {
        boolean done = false;
        String s;
        String name;
        int i = 0;
        allScreens = new ArrayList();
        iCurScreen = 0;

        // Keys are read as SCREEN_PREFIX+0, +1 and so on until one is missing, so a gap ends the
        // list: keys 0, 1 and 3 load only screens 0 and 1.
        while (!done) {
            s = (String)props.get(InstallProperties.SCREEN_PREFIX + i);

            if (s == null) {
                done = true;
            }
            else {
                try {
                    Class c;
                    Constructor cons;
                    // The property value gets "Screen" appended and is loaded through this class's
                    // own loader; a value of "a.b.Directory" loads a.b.DirectoryScreen.
                    c = getClass().getClassLoader().loadClass(s + "Screen");

                    /**
                     * Call the one-arg constructor if a name is
                     * configured for this screen.
                     */
                    name = (String)props.get(InstallProperties.SCREEN_PREFIX + i + ".name");
                    // A screen with no ".name" key is built with its no-arg constructor. Otherwise
                    // the name is passed to its String constructor; DirectoryScreen, for example,
                    // takes it as its property base.
                    if (name == null) {
                        allScreens.add(c.newInstance());
                    }
                    else {
                        cons = c.getConstructor(new Class[] { String.class });
                        if (cons != null) {
                            allScreens.add(cons.newInstance(new Object[] {name}));
                        }
                    }

                    ((InstallScreen)allScreens.get(i)).setShell(this);
                    ((InstallScreen)allScreens.get(i)).initScreen();
                    ((InstallScreen)allScreens.get(i)).init();
                    ((JComponent)allScreens.get(i)).setBorder(new EmptyBorder(5, 5, 5, 5));
                    // i advances only after a screen has been added at position i, which keeps
                    // allScreens.get(i) above pointing at the new screen. setShell, then
                    // initScreen, then init is the order each screen receives.
                    i++;
                }
                catch (ClassNotFoundException e) {
                    // Every reflection failure is rethrown as an unchecked
                    // IllegalArgumentException naming the class, which aborts init.
                    throw new IllegalArgumentException("Class '" + s +
                       "Screen' cannot be found");
                }
                catch (InstantiationException e) {
                    throw new IllegalArgumentException("Class '" + s +
                       "Screen' cannot be instantiated (ifc,abs)");
                }
                catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Class '" + s +
                       "Screen' cannot be instantiated (access)");
                }
		catch (NoSuchMethodException e) {
		    throw new IllegalArgumentException("Class '" + s +
		       "Screen' does not have a <init>(String) method");
		}
		catch (InvocationTargetException e) {
		    throw new IllegalArgumentException("Class '" + s +
		       "Screen' <init>(String) method threw an exception");
		}
            }
        }
    }

    public JButton getButton(String s) {
        return (JButton)allButtons.get(s);
    }

    public InstallScreen getCurrentScreen() {
        return (InstallScreen)getCurrentStep();
    }

    /**
     * Both accessors read the slot at iCurScreen; getCurrentScreen only narrows the type.
     */
    public InstallStep getCurrentStep() {
        return (InstallStep)allScreens.get(iCurScreen);
    }

    /**
     * Shows msg in the message area whenever the current screen slot is non-null.
     */
    public void reportProgress(String msg, int progress) {
        if (allScreens.get(iCurScreen) != null) {
            taMessage.setText(msg);
            taMessage.revalidate();
        }
    }

    public InstallProperties getProperties() {
        return props;
    }

    public HashMap getSettings() {
        return allSettings;
    }

    public void setProperties(InstallProperties properties) {
        props = properties;
    }

    public void updateMessage() {
        InstallScreen s;
        
        // Copies the current screen's own message into the area; revalidate lets the boxes relay
        // out for text of a different size.
        s = (InstallScreen)allScreens.get(iCurScreen);
        if (s != null) {
            String msg;
            msg = s.getMessage();
            
            taMessage.setText(msg);
            taMessage.revalidate();
        }
    }

    /**
     * Rebuilds the bar from scratch on each call, in this order: index label, glue, back slot,
     * forward slot, key bindings, gap, then the cancel slot. Each screen decides through
     * isButtonRequired, isButtonEnabled and isDefaultButton.
     */
    public void updateButtons() {
        InstallScreen s;
        JButton btnDefault;
        
        s = (InstallScreen)allScreens.get(iCurScreen);
        btnDefault = null;

        if (s != null && jpButtons != null) {
            jpButtons.removeAll();
            // The label is 1-based; the third of five screens shows "3/5".
            lScreenIndex.setText("" + (iCurScreen + 1) + "/" + allScreens.size());
            jpButtons.add(lScreenIndex);
            jpButtons.add(Box.createHorizontalGlue());

            // Back appears only when the screen wants it and this is not the first screen.
            // Otherwise a strut of the same width keeps the forward button at the same x position.
            if (s.isButtonRequired(PREV) && iCurScreen > 0) {
                JButton btnPrev;
                jpButtons.add(btnPrev = getButton(PREV));
                getButton(PREV).setEnabled(s.isButtonEnabled(PREV));
                if (s.isDefaultButton(PREV)) {
                    getRootPane().setDefaultButton(btnPrev);
                    btnPrev.requestFocus();
                }
            }
            else {
                jpButtons.add(Box.createHorizontalStrut(widthButtons));
            }
            jpButtons.add(Box.createHorizontalStrut(5));

            // The forward slot holds at most one button, chosen in the order FINISH, NEXT, YES,
            // OK. On the last screen a NEXT request becomes Finish: with 4 screens and iCurScreen
            // 3, a screen requiring NEXT shows Finish, enabled if either FINISH or NEXT is
            // enabled.
            if (s.isButtonRequired(FINISH) ||
                (s.isButtonRequired(NEXT) && iCurScreen == allScreens.size() - 1)) {
                jpButtons.add(btnDefault = getButton(FINISH));
                getButton(FINISH).setEnabled(s.isButtonEnabled(FINISH) ||
                                             (s.isButtonEnabled(NEXT) && iCurScreen == allScreens.size() - 1));
                if (s.isDefaultButton(FINISH)) {
                    getRootPane().setDefaultButton(btnDefault);
                    btnDefault.requestFocus();
                }
            }
            else if (s.isButtonRequired(NEXT)) {
                jpButtons.add(btnDefault = getButton(NEXT));
                getButton(NEXT).setEnabled(s.isButtonEnabled(NEXT));
                if (s.isDefaultButton(NEXT)) {
                    getRootPane().setDefaultButton(btnDefault);
                    btnDefault.requestFocus();
                }
            }
            else if (s.isButtonRequired(YES)) {
                jpButtons.add(btnDefault = getButton(YES));
                getButton(YES).setEnabled(s.isButtonEnabled(YES));
                if (s.isDefaultButton(YES)) {
                    getRootPane().setDefaultButton(btnDefault);
                    btnDefault.requestFocus();
                }
            }
            else if (s.isButtonRequired(OK)) {
                jpButtons.add(btnDefault = getButton(OK));
                getButton(OK).setEnabled(s.isButtonEnabled(OK));
                if (s.isDefaultButton(OK)) {
                    getRootPane().setDefaultButton(btnDefault);
                    btnDefault.requestFocus();
                }
            }
            else {
                jpButtons.add(Box.createHorizontalStrut(widthButtons));
            }

            // This check runs before the group below reassigns btnDefault, so Escape (exit) and
            // Left arrow (back) are bound only when a forward button is shown, and an earlier
            // screen's bindings are removed otherwise. Registering the same keystroke again
            // replaces the earlier binding.
            if (btnDefault != null) {
                getRootPane().registerKeyboardAction(lAct, EXIT,
                                                     KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                                     JComponent.WHEN_IN_FOCUSED_WINDOW);
                getRootPane().registerKeyboardAction(lAct, PREV,
                                                     KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                                                     JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
            else {
                getRootPane().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
                getRootPane().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            }

            // A 20-pixel gap separates the forward group from the cancel group.
            jpButtons.add(Box.createHorizontalStrut(20));

            if (s.isButtonRequired(CANCEL)) {
                jpButtons.add(btnDefault = getButton(CANCEL));
                getButton(CANCEL).setEnabled(s.isButtonEnabled(CANCEL));
                if (s.isDefaultButton(CANCEL)) {
                    getRootPane().setDefaultButton(btnDefault);
                    btnDefault.requestFocus();
                }
            }
            else if (s.isButtonRequired(NO)) {
                jpButtons.add(btnDefault = getButton(NO));
                getButton(NO).setEnabled(s.isButtonEnabled(NO));
                if (s.isDefaultButton(NO)) {
                    getRootPane().setDefaultButton(btnDefault);
                    btnDefault.requestFocus();
                }
            }
            else {
                // When neither Cancel nor No is required, Exit is shown and always enabled, so
                // every screen keeps a way out.
                jpButtons.add(btnDefault = getButton(EXIT));
                getButton(EXIT).setEnabled(true);
                if (s.isDefaultButton(EXIT)) {
                    getRootPane().setDefaultButton(btnDefault);
                    btnDefault.requestFocus();
                }
            }

            // removeAll and add do not trigger layout themselves, so the panel is revalidated once
            // after the rebuild.
            jpButtons.revalidate();
        }
    }

    public void onButton(String s) {
        // Commands fall into three groups (leave, finish, go forward) plus back; a string matching
        // none of them is ignored.
        if (CANCEL.equals(s)) {
            onNoOrCancelOrExit();
        }
        else if (EXIT.equals(s)) {
            onNoOrCancelOrExit();
        }
        else if (NO.equals(s)) {
            onNoOrCancelOrExit();
        }
        else if (FINISH.equals(s)) {
            onFinish();
        }
        else if (YES.equals(s)) {
            onYesOrOkOrNext();
        }
        else if (NEXT.equals(s)) {
            onYesOrOkOrNext();
        }
        else if (OK.equals(s)) {
            onYesOrOkOrNext();
        }
        else if (PREV.equals(s)) {
            onPrev();
        }
    }

    public void onNoOrCancelOrExit() {
        int result;

        // Only a Yes answer ends the process, with status 0; No or closing the dialog returns to
        // the wizard unchanged.
        result = JOptionPane.showConfirmDialog(this, "Do you want to exit?", "Setup", JOptionPane.YES_NO_OPTION);

        if (result == JOptionPane.YES_OPTION) {
            setVisible(false);
            dispose();
            System.exit(0);
        }
    }

    public void onFinish() {
        Setup.finish(this);
    }

    public void onYesOrOkOrNext() {
        InstallScreen s;

        s = (InstallScreen)allScreens.get(iCurScreen);

        // The screen can refuse to move on through canProceed; DirectoryScreen, for instance, may
        // show dialogs or create directories there. On the last screen the data is saved but the
        // wizard stays put. The old screen is removed first because BorderLayout's CENTER holds
        // only one component.
        if (s.canProceed()) {
            s.save();

            if (iCurScreen < allScreens.size() - 1) {
                getContentPane().remove((JComponent)s);
                setScreen((InstallScreen)allScreens.get(++iCurScreen));
            }
        }
    }

    public void onPrev() {
        InstallScreen s;

        s = (InstallScreen)allScreens.get(iCurScreen);
        // Back saves without calling canProceed, so input is kept even when it is not yet valid.
        // On the first screen it saves and stays.
        s.save();

        if (iCurScreen > 0) {
            getContentPane().remove((JComponent)s);
            setScreen((InstallScreen)allScreens.get(--iCurScreen));
        }
    }

    protected void setScreen(InstallScreen s) {
        // Add the screen, set the title, rebuild the buttons, then the message. The final
        // dirty-marking and repaint force the whole swapped CENTER area to be redrawn.
        getContentPane().add((JComponent)s, BorderLayout.CENTER);
        this.setTitle(s.getTitle());
        updateButtons();
        updateMessage();
        ((JComponent)s).revalidate();

        RepaintManager.currentManager((JComponent)s).markCompletelyDirty((JComponent)s);
        repaint(0);
    }

    public void loadResponses(String name) {
    }
    
    /**
     * Starts the GUI install the way Setup, the installer jar's Main-Class, does: with the
     * properties, the screens and the Install that Finish runs.
     */
    public static void main(String args[]) {
        Setup.main(args);
    }
}
