package com.zendazo.util.install;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The <em>SilentInstallShell</em> runs all install steps
 * non-interactively on the console.
 * 
 */

public class SilentInstallShell implements InstallShell {
	
	private InstallProperties props;
	private ArrayList allSteps;
	private int iCurStep;
	private HashMap allSettings = new HashMap();
	
	/**
	 * Constructor.
	 *  
	 */
	public SilentInstallShell() {
	}
	
	/**
	 *	init()
	 */
	public void init() {
		initSteps();
	}
	
	/**
	 * Reads com.zendazo.util.install.screen0, screen1 and so on, stopping at the first missing
	 * index, so a gap ends the list. The step class is the value plus "Step": "a.b.License" gives
	 * "a.b.LicenseStep".
	 */
	protected void initSteps() {
    	boolean bMoreSteps = true;
    	int iStep = 0;
    	allSteps = new ArrayList();
    	iCurStep = 0;
    	
		while (bMoreSteps) {
	        // Get name of each class
	        String step_prefix = (String)props.get(InstallProperties.SCREEN_PREFIX + iStep);

			// Keep adding steps until no more can be found
			if (step_prefix != null) {
				try {
					// Make sure class implements InstallStep
                    Class stepClass = getClass().getClassLoader().loadClass(step_prefix + "Step");
                    
                    // Establish the name property for this step, if any
                    String step_name = (String)props.get(InstallProperties.SCREEN_PREFIX + iStep +".name");
                    
                    // Without a "screenN.name" property the no-argument constructor is used.
                    // Otherwise the (String) constructor gets that name.
                    if (step_name == null) {
	                    // Add it to our step array
                    	allSteps.add(stepClass.newInstance());
                    }
                    else {
						Constructor ctor = stepClass.getConstructor(new Class[] { String.class });
						if (ctor != null) {
							Object args[] = { step_name };
	                    	allSteps.add(ctor.newInstance(args));
						}
                    }

                    ((InstallStep)allSteps.get(iStep)).setShell(this);
                    ((InstallStep)allSteps.get(iStep++)).init();
				}
				catch (ClassNotFoundException e) {
					// Every reflection failure becomes an IllegalArgumentException naming the
					// class. Setup.main catches it and exits with status 1.
					throw new IllegalArgumentException("Class '" + step_prefix + "Step' cannot be found");
				}
				catch (InstantiationException e) {
					throw new IllegalArgumentException("Class '" + step_prefix + "Step' cannot be instantiated (ifc,abs)");
				}
				catch (IllegalAccessException e) {
					throw new IllegalArgumentException("Class '" + step_prefix + "Step' cannot be instantiated (access)");
				}
				catch (NoSuchMethodException e) {
					throw new IllegalArgumentException("Class '" + step_prefix + "Step' does not have a <init>(String) method");
				}
				catch (InvocationTargetException e) {
					throw new IllegalArgumentException("Class '" + step_prefix + "Step' <init>(String) method threw an exception");
				}
			}
			else {
				bMoreSteps = false;
			}
    	}
    	
    	iCurStep = 0;
	}
	
	public InstallStep getCurrentStep() {
		// iCurStep is never advanced in this class, so this returns the first step. It throws if
		// no steps are configured.
		return((InstallStep)allSteps.get(iCurStep));
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallShell#reportProgress(java.lang.String, int)
	 */
	public void reportProgress(String s, int dotCount) {
		// A positive count prints a dot on the same line. Zero or a negative count starts a new
		// line with the message.
		if (dotCount > 0) {
			System.out.print(".");
		}
		else {
			System.out.print("\n"+ s);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallShell#getProperties()
	 */
	public InstallProperties getProperties() {
		return(props);
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallShell#getSettings()
	 */
	public HashMap getSettings() {
		return(allSettings);
	}
	
	/* (non-Javadoc)
	 * @see com.zendazo.util.install.InstallShell#setProperties(com.zendazo.util.install.InstallProperties)
	 */
	public void setProperties(InstallProperties props) {
		this.props = props;
	}
	
	/**
	 * Copies every entry of the response file into the properties, where the steps look up their
	 * answers, and sets the steps up again, since init already read the properties.
	 */
	public void loadResponses(String file) {
		DefaultInstallProperties responseProperties = new DefaultInstallProperties(file);
		Iterator iter = responseProperties.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			props.put(key, responseProperties.get(key));
		}
		initSteps();
	}
	
	/**
	 * Steps run in configuration order, and each is saved right after it runs. finish() then ends
	 * the JVM.
	 */
	public void execute() {
		for (int i = 0; i < allSteps.size(); ++i) {
			((InstallStep)allSteps.get(i)).run();
			((InstallStep)allSteps.get(i)).save();
		}
		Setup.finish(this);
	}

}
