/*
 * Immutable record of a class the client described, holding its name in JVM form and the IDs of
 * its superclass and interfaces. A helper turns JVM array descriptors into source-style names.
 */
package com.zendazo.server;

/** Represents information about a JVM Class imported from a client
 * 
 */
public class ImportedClassInfo {
    private final String className;
    private final int classId;
    private final int superclassId;
    private final int[] interfaceIds;
    
    /** Constructs ImportedClassInfo 
     * 
     */
    public ImportedClassInfo(int classId, String className,
            int superclassId, int[] interfaceIds) {
        this.classId = classId;
        this.className = className;
        this.superclassId = superclassId;
        this.interfaceIds = interfaceIds;
    }
    
    /** Get the name of the class represented by this ImportedClassInfo.
     * 
     */
    public String getClassName() {
    	// Only names starting with a bracket are converted; all others are returned exactly as
    	// stored.
    	if (className.startsWith("[")) {
        	return convertJvmClassName(className, false);
    	}
    	else {
        	return className;
    	}
    }
    
    public int getClassId() {
        return classId;
    }

    /** Return the object ID of the superclass as supplied by the client VM.
     * 
     */
    public int getSuperclassId() {
        return superclassId;
    }

    public int[] getInterfaceIds() {
        return interfaceIds;
    }
    
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	
    	// The converter leaves non-array names unchanged, so it can run on every name here.
    	buf.append("[id=" + classId + ", name=" + convertJvmClassName(className, false) +
    			", super=" + superclassId + ", interfaces=[");
    	
    	int numIfaces = interfaceIds.length;
    	for (int ii = 0; ii < numIfaces; ii++) {
    		if (ii > 0) buf.append(",");
    		buf.append(interfaceIds[ii]);
    	}
    	
    	buf.append("]]");
    	
    	return buf.toString();
    }
    
    /** Convert a JVM class name to normal class name.
     */
    public static String convertJvmClassName(String name, boolean shortName) {
    	int ii = 0;
    	int numDims = 0;
    	String ret = name;
    	
    	// Each leading bracket is one array dimension; for example "[[I" leaves "I" with two
    	// dimensions and gives "int[][]".
    	while (ret.startsWith("[")) {
    		ret = ret.substring(1);
    		numDims++;
    	}
    	
    	//Handle array element types
    	if (numDims > 0) {
    		// A letter not listed here leaves the remaining text as the element name.
    		switch (ret.charAt(0)) {
    		case 'B': ret = "byte";
    			break;
    		case 'C': ret = "char";
    			break;
    		case 'D': ret = "double";
    			break;
    		case 'F': ret = "float";
    			break;
    		case 'I': ret = "int";
    			break;
    		case 'J': ret = "long";
    			break;
    		case 'S': ret = "short";
    			break;
    		case 'Z': ret = "boolean";
    			break;
    			//Class type
    		case 'L': ret = ret.substring(1, ret.length()-1).replace('/', '.');
    			break;
    		}
    		
        	for (ii = 0; ii < numDims; ii++) {
        		ret += "[]";
        	}
    	}
    	
    	// Keeps only the part after the last dot, so "java.lang.String[]" becomes "String[]";
    	// names without a dot are unchanged.
    	if (shortName) {
    		int lastDot = ret.lastIndexOf('.');
    		if (lastDot != -1) {
    			ret = ret.substring(lastDot+1);
    		}
    	}
    	
    	return ret;
    }
}
