package com.zendazo.server.event;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.MetadataMap;
import com.zendazo.server.OutgoingRemoteCallRequest;
import com.zendazo.server.RemoteException;
import com.zendazo.server.SessionWorkerThread;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.proxy.StringProxy;
import com.zendazo.server.remote.LiasonEventListener;
import com.zendazo.server.remote.RemoteMethod;
import com.zendazo.util.IRelayListener;
import com.zendazo.util.RelayListenerFactory;

import java.beans.EventSetDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;

/**
 * Relays events fired on a local object to a remote listener liason.
 */
public class EventListenerRelay implements IRelayListener
{

  /**
   * Held weakly, so the relay does not keep the session reachable. Once the session is collected,
   * events are dropped.
   */
  WeakReference sessionRef;
  Proxy remoteListenerLiason;
  int notificationThreadId;
  RemoteMethod remoteNotificationMethod; 
  EventListener dynamicProxyListener;

  /**
   * Registers a new relaying <code>EventListener</code> for the session of
   * the current <code>SessionWorkerThread</code>.
   *
   * @return The local listener to be passed on the remote listener registration
   * method.
   */
  public static Object registerRemoteEventListener(Object object,
                                                   Object eventName,
                                                   Proxy remoteListenerLiason,
                                                   int notificationThreadId)
  {
    // a null event name is passed on as null
    String eventNameStr = null;
    if (eventName != null) {
      // A StringProxy is unwrapped to its value, and anything else is named by toString().
      if (eventName instanceof StringProxy)
        eventNameStr = ((StringProxy)eventName).getValue();
      else
        eventNameStr = eventName.toString();
    }

    Thread thread = Thread.currentThread();
    // The session comes from the worker thread, so registering from any other thread fails here.
    if (!(thread instanceof SessionWorkerThread))
      throw new IllegalStateException("not a SessionWorkerThread");
    SessionWorkerThread wthread = (SessionWorkerThread)thread;
    InterProcessSession ipsession = wthread.getClientSession();

    EventListenerRelay relay = new EventListenerRelay(ipsession, object,
      eventNameStr, remoteListenerLiason, notificationThreadId);
    // The generated listener, not the relay, is what gets registered on the object. Callers must
    // keep it to pass to removeRemoteEventListener.
    return relay.dynamicProxyListener;
  }


  public static void removeRemoteEventListener(Object object, EventListener listener, 
    String eventName) throws RemoteException
  {
    EventSetDescriptor eventSetDescriptor = RelayListenerFactory.getEventSetDescriptor(object, eventName);
    try
    {
      eventSetDescriptor.getRemoveListenerMethod().invoke(object, new Object[] {listener});
    }
    catch (IllegalAccessException e)
    {
      throw new RemoteException("removeRemoteEventListener", e);
    }
    catch (InvocationTargetException e)
    {
      // Unwraps the exception thrown by the remove method itself rather than its reflective
      // wrapper.
      throw new RemoteException("removeRemoteEventListener", e.getTargetException());
    }
  }

  /**
   * Process the pending outgoing requests queued for the
   * current thread until none remain.
   */
  public static void acceptCallbacks()
  {
    SessionWorkerThread thread = (SessionWorkerThread)Thread.currentThread();
    int threadId = thread.getThreadId();
    // Must run on a SessionWorkerThread; any other thread fails the cast above with
    // ClassCastException. The loop below runs until the session reports that no request remains
    // for this thread's id.
    InterProcessSession ipsession = thread.getClientSession();

    while (ipsession.processNextOutgoingRequest(threadId));
  }

  private EventListenerRelay(InterProcessSession ipsession, Object object,
                      String eventSetName, Proxy remoteListenerLiason,
                      int notificationThreadId)
  {
    sessionRef = ipsession.getWeakReference();
    this.remoteListenerLiason = remoteListenerLiason;
    this.notificationThreadId = notificationThreadId;
    // RELAY CALL TO eventFired METHOD ON REMOTE LIASON OBJECT
    String  eventFiredMethodName = "eventFired";
    // event fired has only two parameters: event name and event parameter data
    String[] remoteEventFiredParameterTypes = { String.class.getName(), Proxy.class.getName() };
    String eventFiredReturnType = "void";
    remoteNotificationMethod = new RemoteMethod(ipsession, 
      LiasonEventListener.class.getName(),
      eventFiredMethodName, remoteEventFiredParameterTypes,
      eventFiredReturnType);
    // Created last, so every field the listener's callbacks read is already set.
    dynamicProxyListener = RelayListenerFactory.makeRelayListener(object, this, 
      eventSetName, ipsession);
  }

  // queue the event for the remote liason unless the session is gone
  public void eventFired(Method m, Object[] parameters)
  {
    InterProcessSession ipsession = (InterProcessSession)sessionRef.get();
    if (ipsession == null)
      return;
    // ADD REQUEST TO THREAD EVENT QUEUE IN SESSION
    String eventName = MetadataMap.computeMethodNameAndSignature(m);
    // call the remote LiasonEventListener.eventFired()
    Object[] args = new Object[] { eventName, parameters};
    OutgoingRemoteCallRequest request = new OutgoingRemoteCallRequest(ipsession,
      remoteNotificationMethod, remoteListenerLiason, args);
    // Only queued. Delivery happens when the thread with notificationThreadId drains its queue,
    // for example through acceptCallbacks().
    ipsession.addPendingOutgoingRequest(request, notificationThreadId);
  }
}
