package com.zendazo.util;

/**
* Interface for allowing down-level events to send status back,
* without much fuss, to be able to display progress in a widget when
* something a bit time-consuming is happening.
*/
public interface ProgressFeedbackIfc
{
	/** Signals that another event happened.
	*/
	public void anotherEvent();
}
