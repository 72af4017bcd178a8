package com.zendazo.util;

import com.zendazo.core.ConfigurationException;

/** Reports a missing resource as a ConfigurationException carrying
 * the package name and the resource name.
 */

public class MissingResourceException
	extends ConfigurationException
{
	public MissingResourceException(String pkgName, String resName, Exception e)
	{
		// No message is passed; the two names reach the superclass only through setObjectArray
		// below.
		super(e, null);

		setObjectArray(new Object[] {pkgName, resName});
	}
}
