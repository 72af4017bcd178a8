package com.zendazo.util;

import com.zendazo.core.MissingFileException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Manages access to typical error and resource (e.g. dialog) texts.
 * Examines two ResourceBundles.  One, named "text",
 * supplies textual data.  The other, named "exception",
 * provides exception handling.  In particular, the "exception"
 * ResourceBundle maps from exceptions to textual information
 * suitable for logging and displaying to the user.
 */
public class ResourceTextManager {
	private final String textName = "text";
	private ResourceBundle textRB;
	private final String exceptionName = "exception";
	private ResourceBundle exceptionRB;
	private final String exceptionMessageSuffix = "errorMsg";

	public String getText(String key) {
		// Loaded on first use and cached afterwards. A missing bundle raises MissingFileException
		// on every call until a load succeeds.
		if (textRB == null) {
			try {
				textRB = ResourceBundle.getBundle(textName);
			} catch (java.util.MissingResourceException e) {
				throw new MissingFileException(textName);
			}
		}
		return getResource(textRB, textName, key);
	}

	/**
	 * When a text resource has a format string (as in the MessageFormat document),
	 * this convenience version of the getText method is called to produce a final result.
	 */
	public String getFormattedText(String key, Object[] args) {
		String text = getText(key);		
		return MessageFormat.format(text, args);
	}

	public String getText(Throwable t) {
		return getText(t, exceptionMessageSuffix);
	}
	public String getFormattedText(Throwable t, Object[] args)
	{
		return getFormattedText(t,exceptionMessageSuffix,args);
	}

	public String getRecursivelyFormattedText(Throwable t, Object[] args)
	{
		// args[0] is the exception key for the inner text and the rest are its arguments. E.g.
		// {"detail", "a"} formats <class>.detail with "a", then formats <class>.errorMsg with that
		// result as {0}. An empty args array throws NegativeArraySizeException.
		Object[] nArgs = new Object[args.length-1];
		System.arraycopy(args,1,nArgs,0,nArgs.length);
		String s = getFormattedText(t,(String)args[0],nArgs);
		return getFormattedText(t,new Object[] {s});
	}

	public String getText(Throwable t, String key) {
		if (exceptionRB == null) {
			try {
				exceptionRB = ResourceBundle.getBundle(exceptionName);
			} catch (java.util.MissingResourceException e) {
				throw new MissingFileException(exceptionName);
			}	
		}
		// Keys belong to the concrete exception class, e.g. java.io.IOException.errorMsg. A
		// subclass does not fall back to its parent's key.
		key = t.getClass().getName() + '.' + key;
		return getResource(exceptionRB, exceptionName, key);			
	}
	public String getFormattedText(Throwable t, String key, Object[] args)
	{
		String text = getText(t,key);
		return MessageFormat.format(text,args);
	}
	static private ResourceTextManager theInstance;
	static {
		// Created in the static initializer and handed to SingletonManager, which keeps a
		// reference to it.
		theInstance = new ResourceTextManager();
		SingletonManager.getInstance().addSingleton(theInstance);
	}

	public static ResourceTextManager getInstance()  {
		return theInstance;
	}
	
	// this does the actual lookup.
	private String getResource(ResourceBundle rb,
		String collectionName,
		String key)  {
			try {
				return rb.getString(key);
			} catch(java.util.MissingResourceException mre) {
				// This is the MissingResourceException from this package, carrying the bundle
				// name, the key and the original cause.
				throw new MissingResourceException(
					collectionName,
					key,
					mre
				);
			}
		}
	
	private ResourceTextManager()  {
	}
}
