/*
 * Caches what the remote side has reported about classes: numeric ids for class members, and
 * per-class ids with superclass and interface ids. Members are first preregistered with a
 * sentinel, listed by getUnregisteredMembers so their ids can be requested, then filled in by
 * registerMembers; getMemberId returns -1 until then. The member methods synchronize on this
 * object. Class information lives in two maps, by id and by name, both written by recordClassInfo.
 */
package com.zendazo.server;

import com.zendazo.util.IntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RemoteMetadata
{
    /**
     * The sentinel is compared by identity, so only the UNREGISTERED_OBJ instance marks a pending
     * member. A real id of -1 registered later is stored as a new Integer and no longer counts as
     * pending, though getMemberId still returns -1 for it.
     */
    private static final int UNREGISTERED = -1;
    private static final Integer UNREGISTERED_OBJ = new Integer(UNREGISTERED);

    private HashMap classNameToMembersMap = new HashMap();
    private IntHashMap classIdToClassInfoMap = new IntHashMap();
    private HashMap classNameToClassInfoMap = new HashMap();
    
    /**
     * Returns -1 both for an unknown class or member and for a member that is preregistered but
     * still has no id.
     */
    public synchronized int getMemberId(String className, String member)
    {
        Integer id = null;
        HashMap members = (HashMap) classNameToMembersMap.get(className);
        if (members == null)
        {
            return UNREGISTERED;
        }
        else
        {
            if ((id = (Integer) members.get(member)) != null &&
                id != UNREGISTERED_OBJ)
            {
                return id.intValue();
            }
            else
            {
                return UNREGISTERED;
            }
        }
    }

    /**
     * Adds only names not yet known, so a member that already has an id keeps it.
     */
    public synchronized void preregisterMembers(String className, String[] members)
    {
        HashMap memberMap = (HashMap) classNameToMembersMap.get(className);
        if (memberMap == null)
        {
            memberMap = new HashMap();
            classNameToMembersMap.put(className, memberMap);
        }
        for (int i = 0, len = members.length; i < len; i++)
        {
            if (!memberMap.containsKey(members[i]))
            {
                memberMap.put(members[i], UNREGISTERED_OBJ);
            }
        }
    }
            
    /**
     * Returns null for an unknown class and an empty array when every member has an id.
     */
    public synchronized String[] getUnregisteredMembers(String className)
    {
        HashMap memberMap = (HashMap) classNameToMembersMap.get(className);
        if (memberMap == null)
        {
            return null;
        }

        ArrayList memberList = new ArrayList();
        Iterator keyEnum = memberMap.keySet().iterator();
        String member;
        while (keyEnum.hasNext())
        {
            member = (String) keyEnum.next();
            if (memberMap.get(member) == UNREGISTERED_OBJ)
            {
                memberList.add(member);
            }
        }

        String[] unregisteredMembers = new String[memberList.size()];
        memberList.toArray(unregisteredMembers);
        return unregisteredMembers;
    }
            
    /**
     * Ignored unless both arrays are non-null, non-empty and of equal length; existing ids are
     * overwritten. For example, names {a, b} with ids {3} change nothing.
     */
    public synchronized void registerMembers(String className,
                                             String[] members, int[] memberIds)
    {
        int numMembers = (members == null) ? 0 : members.length;
        if (numMembers > 0 && (memberIds != null) && (memberIds.length == numMembers))
        {
            HashMap memberMap = (HashMap) classNameToMembersMap.get(className);
            if (memberMap == null)
            {
                memberMap = new HashMap();
                classNameToMembersMap.put(className, memberMap);
            }
            for (int i = 0; i < numMembers; i++)
            {
                memberMap.put(members[i], new Integer(memberIds[i]));
            }
        }
    }

    public void recordClassInfo(String className, int classId, int superclassId,
                                int[] interfaceIds)
    {
        ClassInfo classInfo = new ClassInfo(className, classId, superclassId,
                                            interfaceIds);
        classIdToClassInfoMap.put(classId, classInfo);
        classNameToClassInfoMap.put(className, classInfo);
    }

    public ClassInfo getClassInfo(int classId)
    {
        return (ClassInfo) classIdToClassInfoMap.get(classId);
    }

    public ClassInfo getClassInfo(String className)
    {
        return (ClassInfo) classNameToClassInfoMap.get(className);
    }

    /**
     * Returns 0 when nothing was recorded for the name, so a recorded id of 0 looks the same as an
     * unknown class.
     */
    public int getClassId(String className)
    {
        ClassInfo classInfo = getClassInfo(className);
        if (classInfo != null)
            return classInfo.classId;
        else
            return 0;
    }

    public static class ClassInfo
    {
        public final String className;
        public final int classId;
        public final int superclassId;
        public final int[] interfaceIds;

        ClassInfo(String className, int classId, int superclassId, int[] interfaceIds)
        {
            this.className = className;
            this.classId = classId;
            this.superclassId = superclassId;
            this.interfaceIds = interfaceIds;
        }
    }            
            

}
