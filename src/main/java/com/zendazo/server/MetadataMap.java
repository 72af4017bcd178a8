package com.zendazo.server;

import com.zendazo.server.remote.RemoteArrayCreator;
import com.zendazo.server.remote.RemoteStringUtils;
import com.zendazo.util.IntHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps classes and their public members to numeric ids.
 */
public class MetadataMap {

    // -----------------------------------------------------------------------
    // CONSTANTS.
    // -----------------------------------------------------------------------
    
    /** Array of JVM type codes. */
    public static final Class[] TYPE_CODE_CLASSES;
    
    /** Map from class to JVM type code. */
    public static final IdentityHashMap/*<Class, Integer>*/ CLASS_TO_TYPECODE_MAP;
    
    /** Lock for the static lookup maps. */
    static Class thisClass = MetadataMap.class;
    
    
    // -----------------------------------------------------------------------
    // MEMBER VARIABLES.
    // -----------------------------------------------------------------------
    
    /** Logger. */
    Logger logger;
    

    // -----------------------------------------------------------------------
    // CONSTRUCTION.
    // -----------------------------------------------------------------------
    
    /**
     * Create new instance.
     * 
     * @param classLoader The class loader.
     * @param logger The logger.
     */
    public MetadataMap(ClassLoader classLoader, Logger logger) {
        
        // initialize variables.
        this.classLoader = classLoader;
        this.logger = logger;
        this.classIdToNextMemberIdMap = new IntHashMap();
        this.classToClassInfoMap = new HashMap();
        this.classIdToClassInfoMap = new IntHashMap();
        this.memberIdToMemberMap = new IntHashMap();
        // Class ids start at 1, so every encoded member id has a nonzero top half and 0 can mean
        // "no such member".
        this.nextClassId = 1;
        
        // init mandatory classes.
        ClassInfo ci;
        int classId, memberId;
        
        {
            // Registered first on a fresh map, RemoteStringUtils always gets class id 1. The ids
            // of the classes below also depend on what earlier registrations already pulled in as
            // superclasses or interfaces.
            ci = getClassInfo(RemoteStringUtils.class);
            classId = ci.getClassId();
            logger.finest("RemoteStringUtils.id = " + classId);
            
            // preload RemoteStringUtils.toString() method.
            memberId = ci.getMemberId("toString(Ljava/lang/String;)Ljava/lang/String;");
            // Logged in hex so the parts can be read off: the top four digits are the class id and
            // the last digit is the type code. A value of 0 means the signature was not found.
            logger.info("RemoteStringUtils.toString().id = "
                    +Integer.toHexString(memberId));
        }
        
        {
            ci = getClassInfo(RemoteArrayCreator.class);
            classId = ci.getClassId();
            logger.finest("RemoteArrayCreator.id = " + classId);
            
            // preload RemoteArrayCreator.getArray() method.
            memberId = ci.getMemberId("getArray(Ljava/lang/String;I)Ljava/lang/Object;");
            logger.info("RemoteArrayCreator.getArray().id = "
                    +Integer.toHexString(memberId));
        }
        
        {
            // If an earlier class already reached Object or any of the types below through its
            // superclass chain, getClassInfo returns that existing entry and no new id is issued.
            ci = getClassInfo(Object.class);
            classId = ci.getClassId();
            logger.finest("Object.id = " + classId);
        }
        
        {
            ci = getClassInfo(Class.class);
            classId = ci.getClassId();
            logger.finest("Class.id = " + classId);
        }
        
        {
            ci = getClassInfo(String.class);
            classId = ci.getClassId();
            logger.finest("String.id = " + classId);
        }
        
        {
            ci = getClassInfo(Throwable.class);
            classId = ci.getClassId();
            logger.finest("Throwable.id = " + classId);
        }
        
        {
            ci = getClassInfo(Exception.class);
            classId = ci.getClassId();
            logger.finest("Exception.id = " + classId);
        }
        
        {
            ci = getClassInfo(RuntimeException.class);
            classId = ci.getClassId();
            logger.finest("RuntimeException.id = " + classId);
        }
    }
    
    
    // -----------------------------------------------------------------------
    // QUERY METHODS.
    // -----------------------------------------------------------------------

    /**
     * Returns an array of member IDs for the specified array of member
     * signatures.
     * 
     * @param clazzName Class name.
     * @param memberSignatures Array of member signatures.
     * @return Returns an array of member IDs.
     */
    public final int[] getMemberIds(String clazzName, String[] memberSignatures)
    {
        // On ClassNotFoundException the array stays all zeros. That is the same value getMemberId
        // gives for an unknown signature, so callers always get one entry per signature.
        int[] memberIds = new int[memberSignatures.length];
        
        try {
            ClassInfo classInfo = getClassInfo(clazzName);
            for (int i = 0; i < memberIds.length; i++) {
                memberIds[i] = classInfo.getMemberId(memberSignatures[i]);
            }
            
        } catch (ClassNotFoundException e) {
            logger.log(Level.WARNING, 
                "MetadataMap: ClassLoader = " +classLoader+ ": "+e, e);
        }
        
        return memberIds;
        
    } // getMemberIds(String,String[]):int[]
    
    
    /**
     * Returns an array of member IDs for the specified array of member
     * signatures. 
     * 
     * @param clazzId The class info ID.
     * @param memberSignatures Array of member signatures.
     */
    public final int[] getMemberIds(int clazzId, String[] memberSignatures)
    {
        int[] memberIds = new int[memberSignatures.length];
        // clazzId must be an id this map has issued.
        ClassInfo classInfo = getClassInfoById(clazzId);
        for (int i = 0; i < memberIds.length; i++) {
            memberIds[i] = classInfo.getMemberId(memberSignatures[i]);
        }
        return memberIds;
        
    } // getMemberIds(int,String[]):int[]
    

    /**
     * Returns the method for the given method id.
     */
    public final Method getMethodById(int methodId) {
        // An id issued for a field or constructor makes this cast throw ClassCastException. The
        // same holds for the two getters below.
        return (Method)this.memberIdToMemberMap.get(methodId);
    }
    
    
    /**
     * Returns the field for the given field id.
     */
    public final Field getFieldById(int fieldId) {
        return (Field)this.memberIdToMemberMap.get(fieldId);
    }
    
    
    /**
     * Returns the constructor for the given constructor id.
     */
    public final Constructor getConstructorById(int constructorId) {
        return (Constructor)this.memberIdToMemberMap.get(constructorId);
    }
    
    
    /**
     * Returns the class for the given class id.
     */
    public final Class getClassById(int classId) {
        ClassInfo classInfo = getClassInfoById(classId);
        return classInfo == null ? null : classInfo.getInfoClass();
    }
    
    
    /**
     * Returns the class info for the given class id.
     */
    public final ClassInfo getClassInfoById(int classId) {
        return (ClassInfo)this.classIdToClassInfoMap.get(classId);
    }
    
    
    // computeMethodNameAndSignature:
    public static String computeMethodNameAndSignature(Method method) {
        
        // Key format is the JVM:
        // <mth_name> <LB> <param_type>* <RB> <ret_type>
        Class[] paramTypes = method.getParameterTypes();
        Class retType = method.getReturnType();
        
        // For String toString(String) this yields
        // "toString(Ljava/lang/String;)Ljava/lang/String;", the key preloaded in the constructor.
        StringBuffer nameAndSig = new StringBuffer();
        
        // append method name and left parenthesis.
        nameAndSig.append(method.getName());
        nameAndSig.append("(");
        
        // append parameter types.
        for (int i = 0; i < paramTypes.length; i++) {
            nameAndSig.append(getJvmTypeString(paramTypes[i]));
        }
        
        // append return type.
        nameAndSig.append(")");
        nameAndSig.append(getJvmTypeString(retType));
        
        // return name and signature.
        return nameAndSig.toString();
        
    } // computeMethodNameAndSignature(Method):String


    // computeConstructorSignature:
    public static String computeConstructorSignature(Constructor constr) {
        
        // Key format is the JVM:
        // <LB> <param_type>* <RB>
        Class[] paramTypes = constr.getParameterTypes();
        
        // For a (String, int) constructor this yields "(Ljava/lang/String;I)". There is no name,
        // and the key starts with '(', so it cannot collide with method or field keys in the
        // shared per-class map.
        StringBuffer nameAndSig = new StringBuffer();
        
        // append left parenthesis.
        nameAndSig.append("(");
        
        // append parameter types.
        for (int i = 0; i < paramTypes.length; i++) {
            nameAndSig.append(getJvmTypeString(paramTypes[i]));
        }
        
        // append right parenthesis.
        nameAndSig.append(")");
        
        // return name and signature.
        return nameAndSig.toString();
        
    } // computeConstructorSignature(Constructor):String
    
    
    // computeFieldNameAndSignature:
    public static String computeFieldNameAndSignature(Field field) {
        
        // Key format:
        // <field_name> <colon> <field_type>
        Class fieldType = field.getType();
        
        // For an int field named count this yields "count:I". The colon keeps field keys apart
        // from method keys, which always contain parentheses.
        StringBuffer nameAndSig = new StringBuffer();
        
        // append field name and colon.
        nameAndSig.append(field.getName());
        nameAndSig.append(":");
        
        // append field type.
        nameAndSig.append(getJvmTypeString(fieldType));
        
        // return name and signature.
        return nameAndSig.toString();
        
    } // computeFieldNameAndSignature(Field):String
    
    
    // getJvmTypeString:
    public static String getJvmTypeString(Class clazz) {
        
        // return code based on type.
        if (clazz.isArray()) {
            // Each array dimension adds one '[': int[][] gives "[[I" and String[] gives
            // "[Ljava/lang/String;".
            return "["+getJvmTypeString(clazz.getComponentType());
            
        } else if (clazz.isPrimitive()) {
            return getPrimitiveTypeJvmName(clazz);
            
        } else {
            return getClassTypeJvmName(clazz);
        }
        
    } // getJvmTypeString(Class):String
    
    
    // getTypeCode:
    public static int getTypeCode(Class clazz) {
        
        // Codes are the index in TYPE_CODE_CLASSES: String gives 1, byte[] gives 2 and int gives
        // 12. Object and any unlisted class fall through to 0.
        Integer theTypecode = (Integer)CLASS_TO_TYPECODE_MAP.get(clazz);
        
        if (theTypecode == null) {
            // anything that isn't known is considered void type.
            return 0;
            
        } else {
            return theTypecode.intValue();
        }
        
    } // getTypeCode(Class):int
    
    
    // getClassIdFromEncodedMemberId:
    public static int getClassIdFromEncodedMemberId(int memberId) {
        
        // mask the class ID off and shift it into place.
        return (memberId >> 16) & 0x0000FFFF;
        
    } // getClassIdFromEncodedMemberId(int):int
    
    
    // getTypeFromEncodedMemberId:
    public static int getTypeFromEncodedMemberId(int memberId) {
        
        // mask the type code off and put it into place.
        return memberId & 0x0F;
        
    } // getTypeFromEncodedMemberId(int):int
    
    
    // -----------------------------------------------------------------------
    // PUBLIC CLASSES.
    // -----------------------------------------------------------------------
    

    /**
     * Ids and members of a single class.
     */
    public final class ClassInfo {

        //
        // MEMBERS
        //
        
        /**
         * The superclass info object.
         */
        private ClassInfo  superclassInfo;

        /**
         * The interface info objects.
         */
        private ClassInfo[] interfacesInfo;
        
        /**
         * The associated Class object.
         */
        private Class      clazz;
        
        /**
         * The class Id.
         */
        private int      classId;

        /**
         * Map from member name and signature to the actual member.
         */
        private HashMap nameAndSigToMemberMap;
        
        /**
         * Map from member object to member id.
         */
        private IdentityHashMap memberToMemberIdMap;

        /**
         * Ctor.
         */
        ClassInfo(Class clazz) {
            
            // initialize members.
            this.clazz = clazz;
            this.nameAndSigToMemberMap = new HashMap();
            this.memberToMemberIdMap = new IdentityHashMap();
            // The class id must be taken before digestMembers, because every member id embeds it.
            this.classId = nextClassId++;
            
            // digest current class.
            digestMembers(clazz);
            
            // map class id to class info.
            classIdToClassInfoMap.put(classId, this);
            
            // get superclass info.
            Class superClass = clazz.getSuperclass();
            // Superclasses and interfaces are resolved only after this class has its id, so when
            // first registered through it they get higher ids. The superclass chain always ends at
            // a class with no superclass, so the recursion ends.
            if (superClass != null) {
                superclassInfo = getClassInfo(superClass);
            }
            // This needs superclassInfo to be set already. It reads the superclass's
            // interfacesInfo, which is complete because that ClassInfo was fully built during the
            // call above.
            interfacesInfo = collectInterfacesInfo(superclassInfo);
            
        } // <init>(Class)
        
        
        // digestMembers:
        void digestMembers(Class clazz) {
            
            int memberId;
            
            // add all methods.
            {
                // getMethods includes inherited public methods, so each class issues its own ids
                // for them. If two methods produce the same key, the name map keeps the last one,
                // but both still get ids.
                Method[] methods = clazz.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    String key = computeMethodNameAndSignature(method);
                    memberId = getNextMemberId(this.classId, getTypeCode(method.getReturnType()));
                    nameAndSigToMemberMap.put(key, method);
                    memberToMemberIdMap.put(method, new Integer(memberId));
                    memberIdToMemberMap.put(memberId, method);
                }
            }
            
            // add all fields.
            {
                Field[] fields = clazz.getFields();
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    String key = computeFieldNameAndSignature(field);
                    memberId = getNextMemberId(this.classId, getTypeCode(field.getType()));
                    nameAndSigToMemberMap.put(key, field);
                    memberToMemberIdMap.put(field, new Integer(memberId));
                    memberIdToMemberMap.put(memberId, field);
                }
            }
            
            // add all constructors.
            {
                Constructor[] constrs = clazz.getConstructors();
                for (int i = 0; i < constrs.length; i++) {
                    Constructor constr = constrs[i];
                    String key = computeConstructorSignature(constr);
                    // Constructors always use type code 0.
                    memberId = getNextMemberId(this.classId, 0);
                    nameAndSigToMemberMap.put(key, constr);
                    memberToMemberIdMap.put(constr, new Integer(memberId));
                    memberIdToMemberMap.put(memberId, constr);
                }
            }
            
        } // digestMembers(Class):void
        
        
        // -------------------------------------------------------------------
        // ACCESS
        // -------------------------------------------------------------------
        
        /**
         * Returns the member for the given member name and signature.
         */
        public Member getMember(String nameAndSig) {
            return (Member)nameAndSigToMemberMap.get(nameAndSig);
        }
        
        /**
         * Returns the id for the given member name and signature.
         */
        public int getMemberId(String nameAndSig) {
        
            Member member = (Member)this.nameAndSigToMemberMap.get(nameAndSig);
            // A return of 0 means the signature is unknown. Class ids start at 1, so 0 is never a
            // real member id.
            if (member == null) {
                return 0;
            }
            return getMemberId(member);
            
        } // getMemberId(String):int
        
        /**
         * Returns the id for the given Member object.
         */
        public int getMemberId(Member member) {
            
            Integer memberId = (Integer)memberToMemberIdMap.get(member);
            if (memberId == null) {
                return 0;
            }
            return memberId.intValue();
            
        } // getMemberId(Member):int
        
        
        /**
         * Returns the id for the given Field object.
         */
        public int getFieldId(Field field){
            
            Integer fieldId = (Integer)memberToMemberIdMap.get(field);
            if (fieldId == null) {
                return 0;
            }
            return fieldId.intValue();
            
        } // getFieldId(Field):int
        
        /**
         * Returns the class id.
         */
        public int getClassId() {
            return this.classId;
        }

        /**
         * Returns the class of this ClassInfo.
         */
        public Class getInfoClass() {
            return this.clazz;
        }
        
        /**
         * Returns the superclass info.
         */
        public ClassInfo getSuperclassInfo() {
            return this.superclassInfo;
        }
        
        /**
         * Returns the interfaces info.
         */
        public ClassInfo[] getInterfacesInfo() {
            return this.interfacesInfo;
        }
        
        
        // -------------------------------------------------------------------
        // Object METHODS
        // -------------------------------------------------------------------
        
        /**
         * Returns a string representation of this ClassInfo.
         */
        public String toString() {
            return "<ClassInfo classId="+this.classId
                +" className="+this.clazz.getName()+">";
        }

        
        // -------------------------------------------------------------------
        // HELPER METHODS
        // -------------------------------------------------------------------
        
        // collectInterfacesInfo:
        private ClassInfo[] collectInterfacesInfo(ClassInfo superClassInfo) {
            
            // Keyed by Class, so an interface reached both directly and through a superclass
            // appears once. The result holds only the direct interfaces of this class and of each
            // superclass. Array order follows HashMap iteration, not declaration order.
            HashMap ifInfoMap = new HashMap();
            
            // local scope.
            {
                Class[] interfaces = this.clazz.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    Class theInterface = interfaces[i];
                    ifInfoMap.put(theInterface, MetadataMap.this.getClassInfo(theInterface));
                }
            }
            
            // superclass scope.
            while (superClassInfo != null) {
                ClassInfo[] ifs = superClassInfo.interfacesInfo;
                for (int i = 0; i < ifs.length; i++) {
                    ClassInfo ifInfo = ifs[i];
                    ifInfoMap.put(ifInfo.clazz, ifInfo);
                }
                superClassInfo = superClassInfo.superclassInfo;
            }
            
            // create array of interface info objects.
            ClassInfo[] ifInfoArray = new ClassInfo[ifInfoMap.size()];
            ifInfoMap.values().toArray(ifInfoArray);
            
            // return interface info array.
            return ifInfoArray;
            
        } // collectInterfacesInfo(ClassInfo):ClassInfo[]
        
    } // class ClassInfo

    
    // -----------------------------------------------------------------------
    // MEANS.
    // -----------------------------------------------------------------------
    
    /**
     * Returns the class info for the given class name.
     */
    public final ClassInfo getClassInfo(String className)
        throws ClassNotFoundException {
        
        // Passing false loads the class without running its static initializers. The lookup map is
        // keyed by the Class object, not by the name.
        Class clazz = Class.forName(className, false, this.classLoader);
        ClassInfo classInfo = (ClassInfo)classToClassInfoMap.get(clazz);
        if (classInfo == null) {
            classInfo = getClassInfo(clazz);
        }
        return classInfo;
        
    } // getClassInfo(String):ClassInfo
    
    
    /**
     * Returns the class info for the given class.
     */
    public final synchronized ClassInfo getClassInfo(Class clazz) {
        
        // The ClassInfo constructor calls back into this method for superclasses and interfaces.
        // That re-enters the same lock on the same thread.
        ClassInfo classInfo = (ClassInfo)classToClassInfoMap.get(clazz);
        if (classInfo == null) {
            classInfo = new ClassInfo(clazz);
            classToClassInfoMap.put(clazz, classInfo);
        }
        return classInfo;
        
    } // getClassInfo(Class):ClassInfo
    

    // getNextMemberId:
    // Member id layout: class id (16 bits) | member index (12 bits) | type code (4 bits).
    final int getNextMemberId(int clazzId, int typeCode) {
        // Member id layout example: class 3, member index 5 and an int return type (code 12) give
        // (3 << 16) | (5 << 4) | 12 = 0x3005C.
        int[] nextIdRef = (int[])classIdToNextMemberIdMap.get(clazzId);
        if (nextIdRef == null) {
            // The counter is a one-element array so it can be advanced in place without putting it
            // back into the map.
            nextIdRef = new int[]{1};
            classIdToNextMemberIdMap.put(clazzId, nextIdRef);
        }
        
        int memberIndex = nextIdRef[0]++;
        // Class ids above 0xFFFF would not fit in the top 16 bits of a member id.
        if (clazzId > 0xFFFF) {
            throw new IllegalStateException("too many classes!");
        } else if (memberIndex > 0xFFF) {
            ClassInfo classInfo = (ClassInfo)classIdToClassInfoMap.get(clazzId);
            Class declClass = classInfo.getInfoClass();
            throw new IllegalStateException("too many members in "+declClass);
        }
        
        // The masks keep each part inside its field, so the type code can use only 4 bits and the
        // index only 12.
        return ((clazzId << 16) & 0xFFFF0000)
             | ((memberIndex << 4) & 0x0000FFF0)
             | (typeCode & 0x00000F);
        
    } // getNextMemberId(int;int):int
    
    
    // -----------------------------------------------------------------------
    // INSTANCE FIELDS
    // -----------------------------------------------------------------------
    
    /** The class loader. */
    ClassLoader classLoader;
            
    /** Map from class id to next member id counter. */
    IntHashMap classIdToNextMemberIdMap;
    
    /** Map from class to class info. */
    HashMap classToClassInfoMap;
    
    /** Map from class id to class info. */
    IntHashMap classIdToClassInfoMap;
    
    /** Map from member id to member object. */
    IntHashMap memberIdToMemberMap;
    
    /** Next class ID. */
    int nextClassId;
    
    
    // -----------------------------------------------------------------------
    // STATIC METHODS
    // -----------------------------------------------------------------------
    
    /** Map from Class name to JVM name. */
    static HashMap classNameToJvmNameMap;
    
    /** Map for primitive types. */
    static volatile IdentityHashMap primTypeMap;
    
    // getPrimitiveTypeJvmName:
    public static String getPrimitiveTypeJvmName(Class clazz) {
        
        // check for primitive type map.
        if (primTypeMap == null) {
            // Built lazily under the class lock. A non-primitive class yields null from the lookup
            // below.
            synchronized (thisClass) {
                if (primTypeMap == null) {
                    IdentityHashMap map = new IdentityHashMap();
                    map.put(Boolean.TYPE, "Z");
                    map.put(Byte.TYPE, "B");
                    map.put(Character.TYPE, "C");
                    map.put(Double.TYPE, "D");
                    map.put(Float.TYPE, "F");
                    map.put(Integer.TYPE, "I");
                    map.put(Long.TYPE, "J");
                    map.put(Short.TYPE, "S");
                    map.put(Void.TYPE, "V");
                    primTypeMap = map; // published only when filled
                }
            }
        }
        
        // return primitive type JVM name.
        return (String)primTypeMap.get(clazz);
        
    } // getPrimitiveTypeJvmName(Class):String
    
    
    // getClassTypeJvmName:
    public static String getClassTypeJvmName(Class clazz) {
        
        // check for class name to JVM name map.
        if (classNameToJvmNameMap == null) {
            classNameToJvmNameMap = new HashMap();
        }
        
        String className = clazz.getName();
        String jvmName = (String)classNameToJvmNameMap.get(className);
        if (jvmName == null) {
            synchronized (thisClass) {
                jvmName = (String)classNameToJvmNameMap.get(className);
                if (jvmName == null) {
                    // Nested classes keep their '$', e.g. "Ljava/util/Map$Entry;". The cache is
                    // keyed by name, and the result depends only on the name.
                    jvmName = "L"+clazz.getName().replace('.', '/')+";";
                    classNameToJvmNameMap.put(className, jvmName);
                }
            }
        }
        return jvmName;
        
    } // getClassTypeJvmName(Class):String
    
    
    // -----------------------------------------------------------------------
    // INITIALIZATION
    // -----------------------------------------------------------------------
    
    static {
        
        // create map from class to type code.
        TYPE_CODE_CLASSES = new Class[] {
            // special types.
            Object.class,
            String.class,
            byte[].class,
            char[].class,
            int[].class,
            long[].class,
            double[].class,
            // primitive types.
            Void.TYPE,
            Boolean.TYPE,
            Byte.TYPE,
            Character.TYPE,
            Short.TYPE,
            Integer.TYPE,
            Long.TYPE,
            Float.TYPE,
            Double.TYPE,
        };
        
        CLASS_TO_TYPECODE_MAP = new IdentityHashMap();
        // The loop starts at 1, so Object is never entered and resolves to 0 like any unlisted
        // class. Each code is its array index, so TYPE_CODE_CLASSES must stay at 16 entries or
        // fewer to fit the 4-bit type code.
        for (int i = 1; i < TYPE_CODE_CLASSES.length; i++) {
            Class type = TYPE_CODE_CLASSES[i];
            CLASS_TO_TYPECODE_MAP.put(type, new Integer(i));
        } // for
        
    } // static


} // class MetadataMap
