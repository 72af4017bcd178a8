/*
 * Callbacks that AppConfig invokes: startUp after loading the handler, and cleanUp when the last
 * session ends.
 */
package com.zendazo.server;

public interface IAppLifeCycleHandler {

	public void startUp(AppConfig appConfig);
	
	public void cleanUp(AppConfig appConfig);
}
