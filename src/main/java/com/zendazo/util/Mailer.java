/*
 * Asks the user for a description in a dialog, builds a report from a list of throwables, that
 * description, the current preferences and the command record, and tries to mail it over SMTP. If
 * mailing fails, the report goes to a temp file and a dialog asks the user to send it by hand.
 * getInstance reloads the sender address and server from the shared preferences into static fields
 * on every call, then returns a new instance whose prefs come from the selected model.
 * handleStackTrace and sendFeedback set the subject and recipient on the instance before
 * mailStackTrace or askUserToSend read them. dumpStackTrace writes the same report, without a
 * description, straight to a file.
 */
package com.zendazo.util;

import com.zendazo.core.ZendazoExceptionIfc;
import com.zendazo.log.LogSource;
import com.zendazo.xmog.JuncModel;
import com.zendazo.xmog.TechnologyModel;
import com.zendazo.xmog.Xmog;
import com.zendazo.xmog.XmogPreferences;
import com.zendazo.xmog.swing.XmogFrame;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class Mailer 
	implements ProtocolCommandListener
{
	/**
	 * Set by handleStackTrace or sendFeedback just before sending; the SMTP header and the
	 * fallback message both read them.
	 */
	private String subject;
	private String toEmail;

	/**
	 * Static and rewritten by init on each getInstance call, so every instance sees the latest
	 * preference values.
	 */
	private static String	usersEmail;
	private static String	serverAddr;
	private static String	excSubject	= "stack trace";
	private static String	emailProp	= "com.zendazo.xmog.userEmail";
	private static String	smtpProp	= "com.zendazo.xmog.smtpServer";
	private static String	bugsEmail		= "exception-bug@support.example";
	private static LogSource	log			= new LogSource();
	private static String	excLabel		= "Describe what you were doing when the problem occurred.";
	private static String	fdbkLabel		= "Give us your feedback.";
	private static String	fdbkSubject		= "Feedback";
	private static String	fdbkEmail		= "info@support.example";

	private XmogPreferences prefs;

	/**
	 * prefs is fixed here: the selected model's preferences, or the shared model's when no model
	 * is selected, and it is what each report dumps.
	 */
	private Mailer()
	{
		TechnologyModel tm = XmogFrame.getXmogFrame().getSelectedModel();
		if ( tm == null ) {
			prefs = JuncModel.getInstance().getPreferences();
		}
		else {
			prefs = tm.getPreferences();
		}
	}
	/**
	 * Synchronized so that concurrent calls do not interleave init's writes to the static fields.
	 */
	public static synchronized Mailer getInstance()
	{
		init();

			return (new Mailer());
	}

	/**
	 * alexc must hold only Throwables, because buildMessageBody casts each element; a cancelled
	 * description dialog sends nothing.
	 */
	public void handleStackTrace(ArrayList alexc)
	{
		String udesc	= getUsersDescription(true);
		if ( udesc == null ) {
			return;
		}
		subject	= excSubject;
		toEmail	= bugsEmail;

		boolean mailed	= mailStackTrace(alexc, udesc);
		if ( ! mailed ) {
			askUserToSend(alexc, udesc);
	}
	}

	public void sendFeedback()
	{
		String udesc	= getUsersDescription(false);
		if ( udesc == null ) {
			return;
		}
		subject	= fdbkSubject;
		toEmail	= fdbkEmail;

		// A null list leaves out the stack trace section, so only the description, preferences and
		// command record go out.
		boolean mailed	= mailStackTrace(null, udesc);
		if ( ! mailed ) {
			askUserToSend(null, udesc);
		}
	}

	/**
	 * Returns the temp file, which is removed when the JVM exits, or null if writing failed, in
	 * which case no dialog is shown; the message text comes from the resource key with server,
	 * sender, file path and recipient as its arguments.
	 */
	private File askUserToSend(ArrayList alexc, String udesc)
	{
		File	gf	= null;
		try {
			gf	= File.createTempFile("jcpst", ".txt");
			gf.deleteOnExit();
			FileWriter fw	= new FileWriter(gf);
			buildMessageBody(fw, alexc, udesc);
			fw.close();
		}
		catch (IOException e) {
			log.log(e, "Couldn't write out stack trace");
			return null;
		}
		ResourceTextManager	rtm	= ResourceTextManager.getInstance();
		String[]	args		= {serverAddr, usersEmail, gf.getAbsolutePath(), toEmail};
		String	msg		= rtm.getFormattedText(
							"com.zendazo.util.Mailer.errorMsg",
							args
								);
		JOptionPane.showMessageDialog(
			null,
			msg,
			"Please send file",
			JOptionPane.INFORMATION_MESSAGE);
		return gf;
	}

	/**
	 * Returns false when the server refuses the connection, the sender, the recipient, the message
	 * data or the finished message, or an exception is thrown. The caller then falls back to the
	 * temp file.
	 */
	private boolean mailStackTrace(ArrayList alexc, String udesc)
	{
			SimpleSMTPHeader	hdr	= new SimpleSMTPHeader(usersEmail, toEmail, subject);
			SMTPClient	smtp	= new SMTPClient();
			// Every command sent and reply received is logged at level 2 through the two listener
			// methods.
			smtp.addProtocolCommandListener(this);
		try {
			smtp.connect(serverAddr);

			int	rc	= smtp.getReplyCode();
			if (! SMTPReply.isPositiveCompletion(rc)) {
				smtp.disconnect();
				log.log("Mailer: SMTP server refused connection: " + rc);
				return false;
			}
			smtp.login();
			if (! smtp.setSender(usersEmail) || ! smtp.addRecipient(toEmail)) {
				throw new IOException("SMTP server refused: " + smtp.getReplyString());
			}

			Writer	mw	= smtp.sendMessageData();
			// A null writer means the server did not accept the DATA command.
			if (mw != null) {
				mw.write(hdr.toString());

				buildMessageBody(mw, alexc, udesc);

				// Closing the writer ends the message data; completePendingCommand then reads the
				// server's final reply.
				mw.close();
				if (! smtp.completePendingCommand()) {
					throw new IOException("SMTP server refused the message: " + smtp.getReplyString());
				}
			}
			else {
				throw new IOException("SMTP server refused message data: " + smtp.getReplyString());
			}

			smtp.logout();
			smtp.disconnect();
		}
		catch (Exception ioe) {
			log.log(ioe, "Mailer: couldn't send message");
			if (smtp.isConnected()) {
				try {
					smtp.disconnect();
				} catch (Exception ee) {}
			}
			return false;
		}
		return true;
	}

	/**
	 * ise picks the defect-report label and title over the feedback ones. Only Cancel gives null;
	 * closing the dialog returns CLOSED_OPTION, so the text, possibly empty, is still returned.
	 */
	private String getUsersDescription(boolean ise)
	{
		JPanel	mine	= new JPanel(new BorderLayout());
		String	ltxt	= null;
		String	jdpt	= null;
		if ( ise ) {
			ltxt	= excLabel;
			jdpt	= "Software Defect Report";
		}
		else {
			ltxt	= fdbkLabel;
			jdpt	= "Feedback";
		}

		mine.add(new JLabel(ltxt), BorderLayout.NORTH);


		JTextArea	ta	= new JTextArea(5, 60);
		ta.setLineWrap(true);
		mine.add(ta, BorderLayout.CENTER);

		int	rc	= JOptionPane.showOptionDialog(null, mine, jdpt,
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
			null, //icon
			null, //buttons
			null  //default button
			);
		if ( rc == JOptionPane.CANCEL_OPTION ) {
			return null;
		}

		return ta.getText();
	}

	/**
	 * Sections go in this order: each throwable's localized message and stack trace, a blank line,
	 * the description when not null, the preferences dump, then the command record; the caller
	 * closes w.
	 */
	private void buildMessageBody(Writer w, ArrayList alexc, String udesc)
	{
		PrintWriter	pw	= new PrintWriter(w);

		if ( alexc != null ) {
			for (int i = 0; i < alexc.size(); i++) {
				Throwable	t	= (Throwable)alexc.get(i);

				pw.println("The localized message: " + t.getLocalizedMessage());

				if ( t instanceof ZendazoExceptionIfc ) {
					ZendazoExceptionIfc	ce	= (ZendazoExceptionIfc)t;
					ce.superPrintStackTrace(pw);
				}
				else {
					t.printStackTrace(pw);
				}
			}
		}
		pw.println();

		if ( udesc != null ) {
			pw.println("The user's description of what happened:");
			pw.println(udesc);
			pw.println();
		}

		pw.println("The system properties:");
		prefs.dump(pw);

		pw.println("\nThe Command log:");
		pw.println(Xmog.getCommandRecordTxt());
	}

	public void protocolCommandSent(ProtocolCommandEvent evt)
	{
		log.log(2, "Mailer: command sent " + evt);
	}

	public void protocolReplyReceived(ProtocolCommandEvent evt)
	{
		log.log(2, "Mailer: reply received " + evt);
	}

	/**
	 * A missing or empty sender preference becomes a fixed placeholder, and an empty server
	 * address is stored as null.
	 */
	private static void init()
	{

		XmogPreferences	prefs	= JuncModel.getInstance().getPreferences();
		usersEmail	= prefs.get(emailProp);
		if (
		usersEmail == null || usersEmail.equals("")
		) {
			usersEmail	= "CMunknownCM";
		}
		serverAddr	= prefs.get(smtpProp);
		if (
		serverAddr == null || serverAddr.equals("")
		) {
			serverAddr	= null;
		}
	}
	/**
	 * Unlike askUserToSend's file, this temp file is not marked for deletion at exit; returns its
	 * canonical path, or null when writing fails.
	 */
	public String dumpStackTrace(ArrayList alexc)
	{
		File	gf	= null;
		try {
			gf	= File.createTempFile("jcpst", ".txt");
			FileWriter fw	= new FileWriter(gf);
			buildMessageBody(fw, alexc, null);
			fw.close();
			return gf.getCanonicalPath();
		}
		catch (IOException e) {
			log.log(e, "Couldn't write out stack trace");
			return null;
		}
	}
}
