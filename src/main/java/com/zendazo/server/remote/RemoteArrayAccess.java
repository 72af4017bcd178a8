package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.proxy.Proxy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

/**
 * Provides remote access to Java arrays.
 */
public class RemoteArrayAccess {

	/**
	 * Constructor.
	 */
	public RemoteArrayAccess(InterProcessSession session) {
		// The session is held weakly so this helper does not keep it alive, which means getSession
		// can return null once the session has been collected.
		this.sessionRef = session.getWeakReference();
	}

	/** Determines whether a given object is a Java array. */
	public static boolean isArray(Object obj) {
		// A proxy stands for a remote object and is never itself a Java array, so the proxy must
		// be asked whether the remote object is an array.
		if (obj instanceof Proxy) {
			return ((Proxy) obj).isArray();
		}
		// A null argument is reported as not being an array.
		return obj != null && obj.getClass().isArray();
	}

	/** Retrieves an object array element. */
	public Object getObject(Proxy array, int index)
	        throws RemoteException, IOException {
		// By default, copying of the returned element is limited.
		return getObject(array, index, true);
	}

	/** Retrieves an object array element. */
	public Object getObject(Proxy array, int index,
	                        boolean limitCopying)
	        throws RemoteException, IOException {
		// Null, non-array and out-of-range arguments are rejected locally, before any message is
		// sent to the remote side.
		checkArgs(array, index);
		RemoteMethod method = getObjectMethod();
		// One cached method object serves every getObject call, so the copying flag is set again
		// on each call.
		method.setLimitReturnValueCopying(limitCopying);
		// The target is null because java.lang.reflect.Array.get is static; the arguments follow
		// Array.get(Object, int).
		return method.invoke(null, new Object[] {array, new Integer(index)});
	}

	/** Retrieves a boolean array element. */
	public boolean getBoolean(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		// The remote result arrives as a boxed value, and this cast expects exactly a Boolean.
		return ((Boolean) getBooleanMethod().invoke(null, args)).booleanValue();
	}

	/** Retrieves a byte array element. */
	public byte getByte(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		// Each primitive getter unboxes the wrapper type that matches the return type named in its
		// remote signature.
		return ((Byte) getByteMethod().invoke(null, args)).byteValue();
	}

	/** Retrieves a char array element. */
	public char getChar(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		return ((Character) getCharMethod().invoke(null, args)).charValue();
	}

	/** Retrieves a double array element. */
	public double getDouble(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		return ((Double) getDoubleMethod().invoke(null, args)).doubleValue();
	}

	/** Retrieves a float array element. */
	public float getFloat(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		return ((Float) getFloatMethod().invoke(null, args)).floatValue();
	}

	/** Retrieves an int array element. */
	public int getInt(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		return ((Integer) getIntMethod().invoke(null, args)).intValue();
	}

	/** Retrieves a long array element. */
	public long getLong(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		return ((Long) getLongMethod().invoke(null, args)).longValue();
	}

	/** Retrieves a short array element. */
	public short getShort(Proxy array, int index)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index) };
		return ((Short) getShortMethod().invoke(null, args)).shortValue();
	}

	// Java array stores
	
	/** Sets an object array element. */
	public void setObject(Proxy array, int index, Object value)
	        throws RemoteException, IOException {
		// By default, copying is limited.
		setObject(array, index, value, true);
	}

	/** Sets an object array element. */
	public void setObject(Proxy array, int index, Object value, boolean limitCopying)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), value };
		setObjectMethod().setLimitParameterCopying(limitCopying);
		setObjectMethod().invoke(null, args);
	}

	/** Sets a boolean array element. */
	public void setBoolean(Proxy array, int index, boolean value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		// Primitive values are boxed so that the argument list matches the primitive parameter
		// type named in the remote signature.
		Object[] args = new Object[] { array, new Integer(index), new Boolean(value) };
		setBooleanMethod().invoke(null, args);
	}

	/** Sets a byte array element. */
	public void setByte(Proxy array, int index, byte value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), new Byte(value) };
		setByteMethod().invoke(null, args);
	}

	/** Sets a char array element. */
	public void setChar(Proxy array, int index, char value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), new Character(value) };
		setCharMethod().invoke(null, args);
	}

	/** Sets a double array element. */
	public void setDouble(Proxy array, int index, double value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), new Double(value) };
		setDoubleMethod().invoke(null, args);
	}

	/** Sets a float array element. */
	public void setFloat(Proxy array, int index, float value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), new Float(value) };
		setFloatMethod().invoke(null, args);
	}

	/** Sets an int array element. */
	public void setInt(Proxy array, int index, int value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), new Integer(value) };
		setIntMethod().invoke(null, args);
	}

	/** Sets a long array element. */
	public void setLong(Proxy array, int index, long value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), new Long(value) };
		setLongMethod().invoke(null, args);
	}

	/** Sets a short array element. */
	public void setShort(Proxy array, int index, short value)
	        throws RemoteException, IOException {
		checkArgs(array, index);
		Object[] args = new Object[] { array, new Integer(index), new Short(value) };
		setShortMethod().invoke(null, args);
	}

	// Array creation methods

	/** Creates an array of object references. */
	public Object makeObjectReferenceArray(String className, int length)
            throws RemoteException, IOException {
		// The class named here becomes the component type of the new array. For example,
		// "java.lang.String" with length 3 gives a remote String[3].
		Proxy cls = getRemoteAccessUtils().getRemoteClass(className);
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}
	
	/** Creates a boolean array. */
	public Object makeBooleanArray(int length)
	        throws RemoteException, IOException {
		// Primitive component types are requested by their keyword name.
		Proxy cls = getRemoteAccessUtils().getRemoteClass("boolean");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	/** Creates a byte array. */
	public Object makeByteArray(int length)
	        throws RemoteException, IOException {
		Proxy cls = getRemoteAccessUtils().getRemoteClass("byte");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	/** Creates a char array. */
	public Object makeCharArray(int length)
	        throws RemoteException, IOException {
		Proxy cls = getRemoteAccessUtils().getRemoteClass("char");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	/** Creates a double array. */
	public Object makeDoubleArray(int length)
	        throws RemoteException, IOException {
		Proxy cls = getRemoteAccessUtils().getRemoteClass("double");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	/** Creates a float array. */
	public Object makeFloatArray(int length)
	        throws RemoteException, IOException {
		Proxy cls = getRemoteAccessUtils().getRemoteClass("float");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	/** Creates an int array. */
	public Object makeIntArray(int length)
	        throws RemoteException, IOException {
		Proxy cls = getRemoteAccessUtils().getRemoteClass("int");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	/** Creates a long array. */
	public Object makeLongArray(int length)
	        throws RemoteException, IOException {
		Proxy cls = getRemoteAccessUtils().getRemoteClass("long");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	/** Creates a short array. */
	public Object makeShortArray(int length)
	        throws RemoteException, IOException {
		Proxy cls = getRemoteAccessUtils().getRemoteClass("short");
		Object[] args = new Object[] { cls, new Integer(length) };
		return getNewArrayMethod().invoke(null, args);
	}

	// Internal methods

	/** Checks array access parameters. */
	static void checkArgs(Proxy array, int index) {
		// The null check must come first, because the calls below dereference the proxy.
		if (array == null) {
			throw new NullPointerException("null array");
		}
		if (!array.isArray()) {
			throw new IllegalArgumentException("Proxy is not for an array");
		}
		// The length comes from the proxy itself, so no remote call is needed for bounds checking.
		int length = array.getArrayLength();
		if (index < 0) {
			throw new ArrayIndexOutOfBoundsException(index + " < 0");
		}
		// With length 4, index 3 passes and index 4 fails. With length 0, every index fails and
		// the message reports -1.
		if (index >= length) {
			throw new ArrayIndexOutOfBoundsException(index + " > " + (length - 1));
		}
	}

	/** Retrieves method for access to object array elements. */
	private RemoteMethod getObjectMethod() {
		// The method object is built on first use and then reused, so the session must still be
		// alive at that moment.
		if (getObjectMethod == null) {
			InterProcessSession session = getSession();
			// This mirrors java.lang.reflect.Array.get(Object, int), which returns Object.
			getObjectMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "get",
                new String[] { _objectTypeName, "int" },
                _objectTypeName);
		}
		return getObjectMethod;
	}

	/** Retrieves method for access to boolean array elements. */
	private RemoteMethod getBooleanMethod() {
		// The primitive getters mirror the typed Array.getXxx(Object, int) methods and name the
		// primitive as their return type.
		if (getBooleanMethod == null) {
			InterProcessSession session = getSession();
			getBooleanMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getBoolean",
                new String[] { _objectTypeName, "int" },
                "boolean");
		}
		return getBooleanMethod;
	}

	/** Retrieves method for access to byte array elements. */
	private RemoteMethod getByteMethod() {
		if (getByteMethod == null) {
			InterProcessSession session = getSession();
			getByteMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getByte",
                new String[] { _objectTypeName, "int" },
                "byte");
		}
		return getByteMethod;
	}

	/** Retrieves method for access to char array elements. */
	private RemoteMethod getCharMethod() {
		if (getCharMethod == null) {
			InterProcessSession session = getSession();
			getCharMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getChar",
                new String[] { _objectTypeName, "int" },
                "char");
		}
		return getCharMethod;
	}

	/** Retrieves method for access to double array elements. */
	private RemoteMethod getDoubleMethod() {
		if (getDoubleMethod == null) {
			InterProcessSession session = getSession();
			getDoubleMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getDouble",
                new String[] { _objectTypeName, "int" },
                "double");
		}
		return getDoubleMethod;
	}

	/** Retrieves method for access to float array elements. */
	private RemoteMethod getFloatMethod() {
		if (getFloatMethod == null) {
			InterProcessSession session = getSession();
			getFloatMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getFloat",
                new String[] { _objectTypeName, "int" },
                "float");
		}
		return getFloatMethod;
	}

	/** Retrieves method for access to int array elements. */
	private RemoteMethod getIntMethod() {
		if (getIntMethod == null) {
			InterProcessSession session = getSession();
			getIntMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getInt",
                new String[] { _objectTypeName, "int" },
                "int");
		}
		return getIntMethod;
	}

	/** Retrieves method for access to long array elements. */
	private RemoteMethod getLongMethod() {
		if (getLongMethod == null) {
			InterProcessSession session = getSession();
			getLongMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getLong",
                new String[] { _objectTypeName, "int" },
                "long");
		}
				
		return getLongMethod;
	}

	/** Retrieves method for access to short array elements. */
	private RemoteMethod getShortMethod() {
		if (getShortMethod == null) {
			InterProcessSession session = getSession();
			getShortMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "getShort",
                new String[] { _objectTypeName, "int" },
                "short");
		}
				
		return getShortMethod;
	}

	/** Retrieves method to store object array elements. */
	private RemoteMethod setObjectMethod() {
		if (setObjectMethod == null) {
			InterProcessSession session = getSession();
			// This mirrors Array.set(Object, int, Object), which returns void.
			setObjectMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "set",
                new String[] { _objectTypeName, "int", _objectTypeName }, "void");
		}
		return setObjectMethod;
	}
	
	/** Retrieves method to store boolean array elements. */
	private RemoteMethod setBooleanMethod() {
		if (setBooleanMethod == null) {
			InterProcessSession session = getSession();
			// The primitive setters mirror Array.setXxx(Object, int, primitive), so the third
			// parameter name must match the boxed argument.
			setBooleanMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setBoolean",
                new String[] { _objectTypeName, "int", "boolean" }, "void");
		}
		return setBooleanMethod;
	}

	/** Retrieves method to store byte array elements. */
	private RemoteMethod setByteMethod() {
		if (setByteMethod == null) {
			InterProcessSession session = getSession();
			setByteMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setByte",
                new String[] { _objectTypeName, "int", "byte" }, "void");
		}
		return setByteMethod;
	}

	/** Retrieves method to store char array elements. */
	private RemoteMethod setCharMethod() {
		if (setCharMethod == null) {
			InterProcessSession session = getSession();
			setCharMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setChar",
                new String[] { _objectTypeName, "int", "char" }, "void");
		}
		return setCharMethod;
	}
	
	/** Retrieves method to store double array elements. */
	private RemoteMethod setDoubleMethod() {
		if (setDoubleMethod == null) {
			InterProcessSession session = getSession();
			setDoubleMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setDouble",
                new String[] { _objectTypeName, "int", "double" }, "void");
		}
		return setDoubleMethod;
	}

	/** Retrieves method to store float array elements. */
	private RemoteMethod setFloatMethod() {
		if (setFloatMethod == null) {
			InterProcessSession session = getSession();
			setFloatMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setFloat",
                new String[] { _objectTypeName, "int", "float" }, "void");
		}
		return setFloatMethod;
	}

	/** Retrieves method to store int array elements. */
	private RemoteMethod setIntMethod() {
		if (setIntMethod == null) {
			InterProcessSession session = getSession();
			setIntMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setInt",
                new String[] { _objectTypeName, "int", "int" }, "void");
		}
		return setIntMethod;
	}

	/** Retrieves method to store long array elements. */
	private RemoteMethod setLongMethod() {
		if (setLongMethod == null) {
			InterProcessSession session = getSession();
			setLongMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setLong",
                new String[] { _objectTypeName, "int", "long" }, "void");
		}
		return setLongMethod;
	}

	/** Retrieves method to store short array elements. */
	private RemoteMethod setShortMethod() {
		if (setShortMethod == null) {
			InterProcessSession session = getSession();
			setShortMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "setShort",
                new String[] { _objectTypeName, "int", "short" }, "void");
		}
		return setShortMethod;
	}

	/** Retrieves reflected array factory method. */
	private RemoteMethod getNewArrayMethod() {
		if (newArrayMethod == null) {
			InterProcessSession session = getSession();
			// The parameter names select the newInstance(Class, int) overload rather than the one
			// taking an int[] of dimensions.
			newArrayMethod = new RemoteMethod(session,
                _reflectArrayTypeName, "newInstance",
                new String[] { Class.class.getName(),
                               "int" }, _objectTypeName);
		}
		return newArrayMethod;
	}

	/** Retrieves a strong reference to the session. */
	private InterProcessSession getSession() {
		// This returns null once the weakly held session has been collected.
		return (InterProcessSession) sessionRef.get();
	}

	/** Retrieves remote access utilities. */
	private RemoteAccessUtils getRemoteAccessUtils() {
		if (remoteAccessUtils == null) {
			// The utilities are created on first use with the session that is current at that
			// time, and then kept.
			remoteAccessUtils = new RemoteAccessUtils(getSession());
		}
		return remoteAccessUtils;
	}

	// Member variables

	/** Remote access utilities. */
	private RemoteAccessUtils remoteAccessUtils;

	/** Session reference. */
	private WeakReference sessionRef;

	// Methods to access remote Java arrays:
	
	// java.lang.reflect.Array methods

	/** Method to access object array elements. */
	private RemoteMethod getObjectMethod;

	/** Method to access boolean array elements. */
	private RemoteMethod getBooleanMethod;

	/** Method to access byte array elements. */
	private RemoteMethod getByteMethod;

	/** Method to access char array elements. */
	private RemoteMethod getCharMethod;

	/** Method to access double array elements. */
	private RemoteMethod getDoubleMethod;

	/** Method to access float array elements. */
	private RemoteMethod getFloatMethod;

	/** Method to access int array elements. */
	private RemoteMethod getIntMethod;

	/** Method to access long array elements. */
	private RemoteMethod getLongMethod;

	/** Method to access short array elements. */
	private RemoteMethod getShortMethod;

	/** Method to store object array elements. */
	private RemoteMethod setObjectMethod;

	/** Method to store boolean array elements. */
	private RemoteMethod setBooleanMethod;

	/** Method to store byte array elements. */
	private RemoteMethod setByteMethod;

	/** Method to store char array elements. */
	private RemoteMethod setCharMethod;

	/** Method to store double array elements. */
	private RemoteMethod setDoubleMethod;

	/** Method to store float array elements. */
	private RemoteMethod setFloatMethod;

	/** Method to store int array elements. */
	private RemoteMethod setIntMethod;

	/** Method to store long array elements. */
	private RemoteMethod setLongMethod;

	/** Method to store short array elements. */
	private RemoteMethod setShortMethod;

	/** Method to create reflected arrays. */
	private RemoteMethod newArrayMethod;

	/** The name of the java.lang.reflect.Array type. */
	private static String _reflectArrayTypeName
		= Array.class.getName();

	/** The name of the java.lang.Object type. */
	private static String _objectTypeName
		= Object.class.getName();

}
