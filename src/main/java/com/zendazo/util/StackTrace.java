package com.zendazo.util;

/**
 * This class provides facilities for printing out the stack
 * trace for a Throwable object in an abbreviated format.
 */
public class StackTrace {
    private Throwable throwable;
    
    /**
     * Construct an instance based on the given throwable.
     *
     * @param    t       A Throwable continaing a stack trace to print out
     */
    public StackTrace(Throwable t) {
        super();
        throwable = t;
    }
    
    /**
     * Write the stack trace out to STDOUT.
     *
     * @param    levels  the maximum number of levels to include
     */
    public void printStackTrace(int levels) {
        this.printStackTrace(levels, System.out);
    }
    
    /**
     * Write the stack trace out to a PrintStream.
     *
     * @param    levels  the maximum number of levels to include
     */
    public void printStackTrace(int levels, 
    						    java.io.PrintStream s) {
    	s.flush();
    	// The stream is flushed first so its earlier output appears before the trace.
    	this.printStackTrace(levels, new java.io.PrintWriter(s));
    }
    
    /**
     * Write the stack trace out to a PrintWriter.
     *
     * @param    levels  the maximum number of levels to include
     */
    public void printStackTrace(int levels, 
			   					java.io.PrintWriter writer) {
    	StackTrace.showCallers(levels, 0, throwable, writer);
    }
    
    public static void showCallers(int levels) {
    	System.out.flush();
    	// occlude 1 skips the frame of this method, where the Exception was created, so output
    	// starts at the caller.
    	StackTrace.showCallers(levels, 
    						   1,
    						   new Exception(),
    						   new java.io.PrintWriter(System.out));
    }
    
    public static void showCallers(int levels,
    							   java.io.PrintStream w) {
    	w.flush();
    	StackTrace.showCallers(levels, 
    						   1,
    						   new Exception(),
    						   new java.io.PrintWriter(w));
    }
    
    public static void showCallers(int levels,
			   					   java.io.PrintWriter writer) {
		StackTrace.showCallers(levels,
							   1, 
							   new Exception(), 
							   writer);						   
    }
    
    private static void showCallers(int levels, 
    								int occlude, 
    								Throwable t, 
    								java.io.PrintWriter writer) {
    	StackTraceElement[] trace = t.getStackTrace();
    	// Prints at most levels frames after the skipped ones, e.g. levels 3 with occlude 1 prints
    	// trace[1] to trace[3]. A shorter trace prints fewer frames, and levels of 0 or less
    	// prints none.
    	int count = Math.min(trace.length, (occlude + levels));
    	for (int index = occlude; index < count; index++) {
    		writer.println(trace[index]);
    	}
    	// The writer is flushed but not closed, so the underlying stream stays open.
    	writer.flush();
    }
}
