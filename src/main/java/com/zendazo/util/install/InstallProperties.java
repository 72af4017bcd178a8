package com.zendazo.util.install;

import java.util.Set;

/**
 * An extends properties to allow type information to be associated with 
 * values.
 */
public interface InstallProperties {
	
	/**
	 * Name of the install implementation.
	 */
	public final static String INSTALL = 
		"com.zendazo.util.install.install";
	
	/**
	 * Class name of the <code>InstallShell</code> implementation
	 * that drives the selected install step dialogs and an install 
	 * engine.
	 */
	public final static String INSTALL_SHELL = 
		"com.zendazo.util.install.shell";

	/**
	 * Install step names (the names of the <code>InstallStep</code>
	 * objects that make up the installer wizard in the order they
	 * appear).
	 * @see com.zendazo.util.install.InstallShell
	 */
	public final static String SCREEN_PREFIX =
		"com.zendazo.util.install.screen";

	/**
	 * display name of the application.
	 */
	public final static String APP_NAME_LONG =
		"com.zendazo.util.install.appname.long";
	
	/**
	 * Short name for the application.
	 */
	public final static String APP_NAME_SHORT = 
		"com.zendazo.util.install.appname.short";
	
	/**
	 * Application version.
	 */
	public final static String APP_VERSION =
		"com.zendazo.util.install.appname.version";
	
	/**
	 * File path for application large image/logo.
	 */
	public final static String APP_LOGO_LARGE =
		"com.zendazo.util.install.applogo.large";
	
	/**
	 * File path for application small logo.
	 */
	public final static String APP_LOGO_SMALL =
		"com.zendazo.util.install.applogo.small";
	
	/**
	 * Default screen width.
	 */
	public final static String DEFAULT_SCREEN_WIDTH =
		"com.zendazo.util.install.screen.defwidth";

	/**
	 * Default screen height.
	 */
	public final static String DEFAULT_SCREEN_HEIGHT =
		"com.zendazo.util.install.screen.defheight";

	/**
	 * Add this set of properties to the current set of properties.
	 * @param props a non-null InstallProperties object.
	 */
	public void add(InstallProperties props);

	/**
	 * Assigns a value to a key.
	 * @param key the non-null key.
	 * @param value the non-null value.  The value can be a string, an 
	 * Integer object, a Boolean object, etc...
	 */
	public void put(String key, Object value);
	
	/**
	 * Assigns an integer value.
	 * @param key the non-null key.
	 * @param value a primitive integer.
	 */
	public void put_int(String key, int value);
	
	/**
	 * Assigns a boolean value.
	 * @param key the non-null key.
	 * @param value a primitive boolean.
	 */
	public void put_boolean(String key, boolean value);
	
	/**
	 * Gets the associated value.
	 * @param key the non-null key to associated value pair.
	 * @return the associated non-null value, null if not found.
	 */
	public Object get(String key);
	
	/**
	 * Gets an integer correspond to property name.
	 * @param key the non-null key to associated value pair.
	 * @return the associated value.
	 */
	public int get_int(String key);
	
	/**
	 * Gets a boolean of the property.
	 * @param key the non-null key to associated value pair.
	 * @return the associated value.
	 */
	public boolean get_boolean(String key);
	
	/**
	 * Gets the key set (all property names). 
	 * @return an set of all properties (property names, this is not the 
	 * same as the values).
	 */
	public Set keySet();
}
