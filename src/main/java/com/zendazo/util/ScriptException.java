/*
 * Wraps an exception raised while running a script. getMessage gives a Beanshell EvalError's text
 * and line number, and otherwise the nested exception's own message.
 */
package com.zendazo.util;

import bsh.EvalError;

import com.zendazo.core.ZendazoException;

/**
 * Freeze dried message delivery when a script
 * throws an Exception.
 */
public class ScriptException extends ZendazoException {
	public ScriptException(Throwable e) {
		super(e, null);
	}
	
	public String getMessage() {
		String msg = null;
		Throwable t = getNestedException();
		if (t instanceof EvalError) {
			EvalError ee = (EvalError) getNestedException();
			msg = ee.getErrorText() + " on line " + ee.getErrorLineNumber();			
		} else {
			msg = t.getMessage();
		}
		return msg;
	}
}
