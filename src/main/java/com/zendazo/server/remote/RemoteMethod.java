package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.message.Message;
import com.zendazo.server.message.MethodCallMessage;
import com.zendazo.server.message.MethodReturnMessage;
import com.zendazo.server.message.ThreadMessage;

import java.io.IOException;

/** Invokes a method in another process.
 */
public class RemoteMethod extends RemoteMember {
                                                              
    // /////////////////////////////////////////////////////////////////////
    // Variables
    // /////////////////////////////////////////////////////////////////////

    boolean       limitParameterCopying = true;
    /**
     * Both copying limits default to true and are sent with every call.
     */
    boolean       limitReturnValueCopying = true;

    // /////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////

    public RemoteMethod(InterProcessSession session, String className, String methodName, String[] parameters, String returnType) {

        super(session,className,makeSignature(methodName,parameters,returnType));
    }


    // /////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////

    /** Invoke the method in the other process. 
     *  @param object the remote object on which to invoke the method (null for static methods).
     *  @param parameters an array of Objects to be passed as the parameters to the call.
     *  @return the return value of the invoked method, if any.
     */
    public Object invoke(Object object, Object[] parameters) 
              throws RemoteException,
                     IOException {
        InterProcessSession session = getSession();
        // Checked here because getCurrentThreadId needs a live session.
        if(session == null)
            throw new IllegalStateException("session terminated");
        return invoke(object,parameters,session.getCurrentThreadId());
    }
    /** Invoke the method in the other process. 
     *  @param object the remote object on which to invoke the method (null for static methods).
     *  @param parameters an array of Objects to be passed as the parameters to the call.
     *  @param threadId  the local threadId of the thread on which to call the method.
     *  @return the return value of the invoked method, if any.
     */
    public Object invoke(Object object, Object[] parameters, int threadId) 
              throws RemoteException,
                     IOException {

        // The given threadId is also the thread used to set up the member id on the first call.
        if (!isValid(threadId)) throw new RemoteException("remote method not found: "+className+"."+signature, null);

        InterProcessSession session = getSession();
        MethodCallMessage   message = new MethodCallMessage(session,
                                                       threadId,
                                                       session.getForeignThreadId(threadId),
                                                       memberId,
                                                       object,
                                                       parameters);
        // Both flags are read on every call, so later setter calls take effect on the next invoke.
        message.setLimitParameterCopying(limitParameterCopying);
        message.setLimitReturnValueCopying(limitReturnValueCopying);

        session.sendMessage(message);
                                                                                    
        Message responseMessage;
        // Messages are processed until a MethodReturnMessage arrives, and that message is
        // processed too. A non-ThreadMessage aborts the call.
        while (true) {
            responseMessage = session.getMessage();
            if (responseMessage instanceof ThreadMessage) {
                ((ThreadMessage)responseMessage).processMessage(session);
            }
            else throw new IllegalStateException("Unexpected message: "+responseMessage);

            if (responseMessage instanceof MethodReturnMessage) break;
        }

        MethodReturnMessage
                            methodReturnMessage = (MethodReturnMessage)responseMessage;
        Object              exception = methodReturnMessage.getException();

        // A failure reported by the other process becomes a RemoteException naming the class and
        // signature.
        if (exception != null) {
            throw new RemoteException("In call to "+className+"."+signature, exception);
        }

        return methodReturnMessage.getReturnValue();
    }

    /** Accessors for the limitParameterCopying field. */
    public boolean getLimitParameterCopying() {
        return limitParameterCopying;
    }
    public void    setLimitParameterCopying(boolean b) {
        limitParameterCopying = b;
    }

    /** Accessors for the limitReturnValueCopying field. */
    public boolean getLimitReturnValueCopying() {
        return limitReturnValueCopying;
    }
    public void    setLimitReturnValueCopying(boolean b) {
        limitReturnValueCopying = b;
    }

    /**
     * Example: "add" with parameters {"int","int"} and return type "int" gives "add(" +
     * toJVM("int") + toJVM("int") + ")" + toJVM("int"). No separator is put between parameters.
     * The parameters array must not be null; pass an empty array for no parameters, which gives
     * "add()" followed by the return type.
     */
    static String makeSignature(String methodName, String[] parameters, String returnType) {
        TypeNameConverter   nameConverter = TypeNameConverter.getInstance();
        StringBuffer        signatureBuf = new StringBuffer();
                                                                                                         
        signatureBuf.append(methodName);
        signatureBuf.append("(");
        for (String p : parameters) {
            signatureBuf.append(nameConverter.toJVM(p));
        }
        signatureBuf.append(")");
        signatureBuf.append(nameConverter.toJVM(returnType));
                                                                                                         
        return signatureBuf.toString();
    }
}
