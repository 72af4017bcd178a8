/*
 * Reads and writes a field of an object in another process by exchanging request and response
 * messages over an InterProcessSession. The constructor encodes the field name and type into a
 * signature that RemoteMember preregisters. The first getField or setField call resolves that
 * signature to a remote member id through isValid. Each access sends a request tagged with local
 * and foreign thread ids, then processes incoming thread messages until the matching response
 * arrives, rethrowing any reported remote exception as RemoteException.
 */
package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.message.GetFieldRequestMessage;
import com.zendazo.server.message.GetFieldResponseMessage;
import com.zendazo.server.message.Message;
import com.zendazo.server.message.SetFieldRequestMessage;
import com.zendazo.server.message.SetFieldResponseMessage;
import com.zendazo.server.message.ThreadMessage;

import java.io.IOException;

/** Gets or sets a field of an object in another process.
 */
public class RemoteField extends RemoteMember {
                                                              
    // /////////////////////////////////////////////////////////////////////
    // Variables
    // /////////////////////////////////////////////////////////////////////

    boolean       limitCopying = true;

    // /////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////

    public RemoteField(InterProcessSession session, String className, String fieldName, 
                  String fieldType) {
                                                                                                         
        // The signature is built before the superclass constructor runs, so RemoteMember can
        // preregister it with the session's remote metadata while memberId is still -1.
        super(session,className,makeSignature(fieldName,fieldType));
    }


    // /////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////
                                                                                                         
    /** Gets the field value.
     *  @param object the remote object of interest; null is allowed when
     *         getting a static field.
     *  @return the value of the field
     */
    public Object getField(Object object) 
              throws RemoteException,
                     IOException {

        // Validates with thread id 0. The first call may query the remote side for the member id,
        // and a failed lookup is cached as -2, so later calls fail here at once without another
        // query.
        if (!isValid()) throw new IllegalStateException("field not valid: "+className+"."+signature);

        InterProcessSession session = getSession();
        // The foreign thread id mapped from this local id tells the remote process which of its
        // threads should serve the request.
        int                 threadId = session.getCurrentThreadId();
        GetFieldRequestMessage
                            message = new GetFieldRequestMessage(session,
                                                       threadId,
                                                       session.getForeignThreadId(threadId),
                                                       0,
                                                       memberId,
                                                       object);
        // The flag is read only when a request is built, so a change through setLimitCopying
        // affects only requests sent afterwards.
        message.setLimitCopying(limitCopying);

        session.sendMessage(message);
                                                                                    
        Message responseMessage;
        // Other thread messages may arrive before the reply; each is processed in place, so that
        // traffic is handled while this thread waits. Any message that is not a ThreadMessage ends
        // the wait with IllegalStateException.
        while (true) {
            responseMessage = session.getMessage();
            if (responseMessage instanceof ThreadMessage) {
                ((ThreadMessage)responseMessage).processMessage(session);
            }
            else throw new IllegalStateException("Unexpected message: "+responseMessage);

            // The response is processed like any other thread message before the loop stops on it.
            if (responseMessage instanceof GetFieldResponseMessage) break;
        }

        GetFieldResponseMessage
                             fieldResponseMessage = (GetFieldResponseMessage)responseMessage;
        Object               exception = fieldResponseMessage.getException();

        // A non-null exception means the access failed in the other process. It is wrapped with a
        // GET prefix and the qualified signature, so the caller can see which field failed.
        if (exception != null) {
            throw new RemoteException("GET "+className+"."+signature, exception);
        }

        return fieldResponseMessage.getReturnValue();
    }

    /** Sets the field value.
     *  @param object the remote object of interest; null is allowed when
     *         setting a static field.
     *  @param value  the new value for the field
     */
    public Object setField(Object object, Object value) 
              throws RemoteException,
                     IOException {

        // Same validation and exchange as getField, but the SetFieldRequestMessage also carries
        // the new value. The SET prefix below marks failures from this path.
        if (!isValid()) throw new IllegalStateException("field not valid: "+className+"."+signature);

        InterProcessSession session = getSession();
        int                 threadId = session.getCurrentThreadId();
        SetFieldRequestMessage
                            message = new SetFieldRequestMessage(session,
                                                       threadId,
                                                       session.getForeignThreadId(threadId),
                                                       memberId,
                                                       object,
                                                       value);
        message.setLimitCopying(limitCopying);

        session.sendMessage(message);
                                                                                    
        Message responseMessage;
        while (true) {
            responseMessage = session.getMessage();
            if (responseMessage instanceof ThreadMessage) {
                ((ThreadMessage)responseMessage).processMessage(session);
            }
            else throw new IllegalStateException("Unexpected message: "+responseMessage);

            if (responseMessage instanceof SetFieldResponseMessage) break;
        }

        SetFieldResponseMessage
                             fieldResponseMessage = (SetFieldResponseMessage)responseMessage;
        Object               exception = fieldResponseMessage.getException();

        if (exception != null) {
            throw new RemoteException("SET "+className+"."+signature, exception);
        }

        return fieldResponseMessage.getReturnValue();
    }

    /**
     * Joins the field name, a colon and the type name converted by TypeNameConverter.toJVM, so a
     * field named count gets a signature starting with "count:". The same string is the key the
     * session uses to look up the member id.
     */
    static String makeSignature(String fieldName, String fieldType) {
        TypeNameConverter   nameConverter = TypeNameConverter.getInstance();
        StringBuffer        signatureBuf = new StringBuffer();
                                                                                                         
        signatureBuf.append(fieldName);
        signatureBuf.append(":");
        signatureBuf.append(nameConverter.toJVM(fieldType));
                                                                                                         
        return signatureBuf.toString();
    }

    /** Accessors for the limitCopying field. */
    public boolean getLimitCopying() {
        return limitCopying;
    }
    public void    setLimitCopying(boolean b) {
        limitCopying = b;
    }
}
