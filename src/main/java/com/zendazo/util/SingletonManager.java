package com.zendazo.util;

import java.util.Vector;

/**
 * Manages any number of singleton objects that implement
 * a useful, singly instanced behavior.
 */
public class SingletonManager extends Thread  {	
	private Vector vec;
	private static SingletonManager mgr;
	
	public void addSingleton(Object o)  {
		// Holding the object here keeps it strongly reachable for as long as this manager exists.
		vec.add(o);
	}
	
	public void removeSingleton(Object o) {
		vec.remove(o);
	}
	
	static {
		mgr = new SingletonManager();
	}
	public static SingletonManager getInstance() {
		return mgr;
	}
	
	private SingletonManager() {
		vec = new Vector();
	}
}
