/*
 * Holds one application's configuration: its directory under the server root's apps folder, the
 * jar roots found in its lib and preferred subfolders, and the key/value settings read from
 * appconfig.properties. The constructor gathers the jar roots before loading properties, because
 * loading may build a class loader to create and start a life-cycle handler.
 * makeApplicationClassLoader combines the preferred, normal and server-wide common roots into a
 * fresh loader. When sharing is enabled, one such loader is cached and handed to every session.
 * Sessions report their start and end here, and the last one to end triggers handler clean-up and
 * release of this configuration from the server.
 */
package com.zendazo.server;

import com.zendazo.classloader.ExtensibleClassLoader;
import com.zendazo.classloader.ResourceRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/** Represents application specific configuration parameters
 * 
 */
public class AppConfig {
	public final static String APPCONFIG_PROPERTIES_FILE_NAME = "appconfig.properties";
	public final static String LIFECYCLE_HANDLER_CLASS_PROPERTY = "ZENDAZO_LIFECYCLE_HANDLER_CLASS";
	public final static String SHARED_APPLICATION_CLASSLOADER_PROPERTY = "ZENDAZO_SHARED_APPLICATION_CLASSLOADER";
	
	private static final char SEPCHAR = File.separatorChar;

	private ServerConfig serverConfig;
    private String appName;
    private HashMap attributes;
    private File appDirectory;
    
    /**
     * Never null once the constructor returns; it is empty when the properties file is missing.
     */
    private Properties appConfigProperties;
    private boolean classLoaderIsShared;
    private ClassLoader sharedAppClassLoader;
    /**
     * Live sessions for this application, raised in sessionStarted and lowered in sessionEnded.
     */
    private int numClients;
    private IAppLifeCycleHandler lifeCycleHandler;
    
    /**
     * Each stays null when its subfolder is missing, and makeApplicationClassLoader then skips it.
     */
    private ResourceRoot[] preferredResourceRoots;
    private ResourceRoot[] normalResourceRoots;
    
    /** Construct AppConfig for a named application
     * 
     */
    public AppConfig(ServerConfig serverConfig, String appName)
    		throws IOException {
    
        this.serverConfig = serverConfig;
        this.appName = appName;
        attributes = new HashMap();
        
        appDirectory = new File(serverConfig.getServerRootDirectory(),
        		"apps"+SEPCHAR+appName);
        		
        // A missing directory is only logged; construction goes on and the config simply ends up
        // with no jars or properties.
        if (!appDirectory.exists() || !appDirectory.isDirectory()) {
            serverConfig.getServerLogger().log(Level.WARNING, "Application directory not found: "+appDirectory);
        }
        
        classLoaderIsShared = false;

        File libDirectory = new File(appDirectory, "lib");
        File preferredDirectory = new File(appDirectory, "preferred");
        
        if (libDirectory.exists() && libDirectory.isDirectory()) {
        	normalResourceRoots = ExtensibleClassLoader.getJarFileResourceRoots(libDirectory, true);
        }
        
        if (preferredDirectory.exists() && preferredDirectory.isDirectory()) {
        	preferredResourceRoots = ExtensibleClassLoader.getJarFileResourceRoots(preferredDirectory, true);
        }
        
        // Must come after both root arrays are set: loadProperties may call
        // makeApplicationClassLoader to load the life-cycle handler, and without the roots the
        // handler class could only come from the common roots or the parent loader.
        loadProperties();
    }
    
    public ServerConfig getServerConfig() {
    	return serverConfig;
    }
    
    public String getApplicationName() {
        return appName;
    }
    
    public File getApplicationDirectory() {
        return appDirectory;
    }

	public boolean getClassLoaderIsShared() {
		return classLoaderIsShared;
	}
	
	public void setClassLoaderIsShared(boolean classLoaderIsShared) {
		this.classLoaderIsShared = classLoaderIsShared;
	}

	public ClassLoader getSharedApplicationClassLoader() {
		
		// Callers must check getClassLoaderIsShared first, as ClientSession.initialize does.
		if (!classLoaderIsShared) {
			throw new IllegalStateException("Application does not support shared ClassLoader: "+appName);
		}
		
		// Built on first request unless loadProperties already stored the loader that loaded the
		// life-cycle handler.
		if (sharedAppClassLoader == null) {
			sharedAppClassLoader = makeApplicationClassLoader();
		}
		
		return sharedAppClassLoader;
	}
	
	public void releaseSharedApplicationClassLoader() {
		// Only drops the cached reference; sessions already holding the old loader keep using it,
		// and the next getSharedApplicationClassLoader call builds a new one.
		sharedAppClassLoader = null;
	}

    public String getConfigProperty(String name, String defaultValue) {
        return appConfigProperties.getProperty(name, defaultValue);
    }

    void loadProperties()
    	throws IOException {
		appConfigProperties = new Properties();
		File appConfigFile = new File(appDirectory, APPCONFIG_PROPERTIES_FILE_NAME);
		if (appConfigFile.exists() && !appConfigFile.isDirectory()) {
			FileInputStream in = new FileInputStream(appConfigFile);
			try {
				appConfigProperties.load(in);
			}
			finally {
				in.close();
			}
		}
		else {
		    serverConfig.getServerLogger().log(Level.WARNING, "No "+APPCONFIG_PROPERTIES_FILE_NAME+" found in "+appDirectory);
		}
		
		// Boolean.valueOf gives true only for "true" in any letter case; for example "yes" or a
		// missing key leave sharing off.
		classLoaderIsShared = Boolean.valueOf(
				appConfigProperties.getProperty(SHARED_APPLICATION_CLASSLOADER_PROPERTY, "false")).booleanValue();

        String lifeCycleHandlerName = appConfigProperties.getProperty(LIFECYCLE_HANDLER_CLASS_PROPERTY);
        if (lifeCycleHandlerName != null) {
        	
        	try {
        		// A fresh loader for the handler; when sharing is on it becomes the shared loader
        		// below, so the handler and all sessions see the same classes from the app's jars.
        		ClassLoader appClassLoader = makeApplicationClassLoader();
        		Class lifeCycleHandlerClass = Class.forName(lifeCycleHandlerName, true, appClassLoader);
                lifeCycleHandler = (IAppLifeCycleHandler)lifeCycleHandlerClass.newInstance();
                lifeCycleHandler.startUp(this);
                
                if (classLoaderIsShared) {
                    sharedAppClassLoader = appClassLoader;
                }
        	}
        	catch (ClassNotFoundException classNotFound) {
                serverConfig.getServerLogger().log(Level.WARNING, "AppConfig: cannot find life-cycle handler class", classNotFound);
        	}
        	catch (InstantiationException instantiationFailure) {
                serverConfig.getServerLogger().log(Level.WARNING, "AppConfig: cannot instantiate life-cycle handler class", instantiationFailure);
        	}
        	catch (IllegalAccessException illegalAccess) {
                serverConfig.getServerLogger().log(Level.WARNING, "AppConfig: cannot instantiate life-cycle handler class", illegalAccess);
        	}
        }
    }
    
    /**
     * Returns a new loader on every call, over the server's shared parent loader, with roots added
     * in this order: preferred (flagged true), then lib, then the server's common roots (both
     * flagged false).
     */
    public ClassLoader makeApplicationClassLoader() {
    	ExtensibleClassLoader appClassLoader = new ExtensibleClassLoader(
    			serverConfig.getSharedParentClassLoader());
    			
    	if (preferredResourceRoots != null) {
    		int ii = 0;
    		int numRoots = preferredResourceRoots.length;
    		for (ii = 0; ii < numRoots; ii++) {
    			appClassLoader.addResourceRoot(preferredResourceRoots[ii], true);
    		}
    	}
    	
    	if (normalResourceRoots != null) {
    		int ii = 0;
    		int numRoots = normalResourceRoots.length;
    		for (ii = 0; ii < numRoots; ii++) {
    			appClassLoader.addResourceRoot(normalResourceRoots[ii], false);
    		}
    	}
    	
    	ResourceRoot[] commonResourceRoots = serverConfig.getCommonResourceRoots();
    	if (commonResourceRoots != null) {
    		for (ResourceRoot commonRoot : commonResourceRoots) {
    			appClassLoader.addResourceRoot(commonRoot, false);
    		}
    	}
    	
        serverConfig.getServerLogger().log(Level.CONFIG, "AppConfig: created application ClassLoader: "+appClassLoader);
    	return appClassLoader;
    }
    
    protected void sessionStarted(ClientSession session) {
    	numClients++;
    }
    
    protected void sessionEnded(ClientSession session) {
    	numClients--;
    	// Acts only when the count returns to zero and a handler exists; for example, two sessions
    	// start, one ends leaving 1, and the second ends leaving 0, which triggers cleanUp and
    	// then removal from the server.
    	if (numClients == 0 && lifeCycleHandler != null) {
    		lifeCycleHandler.cleanUp(this);
    		serverConfig.releaseAppConfig(appName);
    	}
    }
}
