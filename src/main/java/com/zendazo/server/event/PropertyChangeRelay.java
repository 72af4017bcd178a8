package com.zendazo.server.event;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.OutgoingRemoteCallRequest;
import com.zendazo.server.RemoteException;
import com.zendazo.server.SessionWorkerThread;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.remote.LiasonPropertyListener;
import com.zendazo.server.remote.RemoteMethod;
import com.zendazo.util.RelayListenerFactory;

import java.beans.EventSetDescriptor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.EventListener;

/**
 * Relays property change events on a local object to a remote listener liason.
 */
public class PropertyChangeRelay implements PropertyChangeListener
{

  WeakReference sessionRef;
  Proxy remoteEventLiason;
  int notificationThreadId;
  RemoteMethod remotePropChangeMethod;
  EventListener dynamicProxyListener;

  /**
   * Registers a new relaying <code>PropertyChangeListener</code> for the
   * session of the current <code>SessionWorkerThread</code>.
   *
   * @return The local listener to be passed on the remote listener registration
   * method.
   */
  public static Object registerRemotePropertyChangeListener(Object object,
    Proxy remoteListenerLiason, int notificationThreadId)
  {
    Thread thread = Thread.currentThread();
    // The session comes from the worker thread, so any other thread is rejected.
    if (!(thread instanceof SessionWorkerThread))
      throw new IllegalStateException("not a SessionWorkerThread");
    SessionWorkerThread wthread = (SessionWorkerThread)thread;
    InterProcessSession ipsession = wthread.getClientSession();

    PropertyChangeRelay relay = new PropertyChangeRelay(ipsession, object,
      remoteListenerLiason, notificationThreadId);
    // The generated listener, not the relay, is registered on the object. It is what
    // removeRemotePropertyChangeListener expects back.
    return relay.dynamicProxyListener;
  }


  public static void removeRemotePropertyChangeListener(Object object, EventListener listener) throws RemoteException
  {
    EventSetDescriptor eventSetDescriptor = RelayListenerFactory.getEventSetDescriptor(object, "propertyChange");
    try
    {
      eventSetDescriptor.getRemoveListenerMethod().invoke(object, new Object[] {listener});
    }
    catch (IllegalAccessException e)
    {
      throw new RemoteException("removeRemotePropertyChangeListener", e);
    }
    catch (InvocationTargetException e)
    {
      // Rethrows the remove method's own exception, not the reflective wrapper.
      throw new RemoteException("removeRemotePropertyChangeListener", e.getTargetException());
    }
  }

  /**
   * Process the pending outgoing requests queued for the
   * current thread until none remain.
   */
  public static void acceptEvents()
  {
    SessionWorkerThread thread = (SessionWorkerThread)Thread.currentThread();
    int threadId = thread.getThreadId();
    // Must run on a SessionWorkerThread, or the cast above throws ClassCastException. The loop
    // below drains this thread's queue until nothing remains.
    InterProcessSession ipsession = thread.getClientSession();

    while (ipsession.processNextOutgoingRequest(threadId));
  }

  private PropertyChangeRelay(InterProcessSession ipsession, Object object,
                      Proxy remoteListenerLiason, int notificationThreadId)
  {
    sessionRef = ipsession.getWeakReference();
    this.remoteEventLiason = remoteListenerLiason;
    this.notificationThreadId = notificationThreadId;

    // property change has only one parameter - the event
    String[] remoteParmTypes = { Proxy.class.getName() };
    remotePropChangeMethod = new RemoteMethod(ipsession,
      LiasonPropertyListener.class.getName(),
      "propertyChange", remoteParmTypes, "void");

    // Created after the remote method is set, so an event fired at once finds it ready.
    dynamicProxyListener = RelayListenerFactory.makeRelayListener(object, this,
      "propertyChange", ipsession);
  }

  // queue the event for the remote liason unless the session is gone
  public void propertyChange(PropertyChangeEvent ev)
  {
    InterProcessSession ipsession = (InterProcessSession)sessionRef.get();
    // The session has been collected, so the event is dropped silently.
    if (ipsession == null)
      return;

    // ADD REQUEST TO THREAD EVENT QUEUE IN SESSION
    // call the remote LiasonPropertyListener.propertyChange()
    Object[] args = new Object[] { ev };
    OutgoingRemoteCallRequest request = new OutgoingRemoteCallRequest(ipsession,
      remotePropChangeMethod, remoteEventLiason, args);
    // Queued for notificationThreadId and sent only when that thread drains its queue, for example
    // in acceptEvents().
    ipsession.addPendingOutgoingRequest(request, notificationThreadId);
  }
}
