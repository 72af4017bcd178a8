/*
 * A message-processing thread tied to one ClientSession and a numeric thread id. run first
 * registers that id with the session for the current thread and then enters the inherited loop.
 * Each message handed to processMessage must be a ThreadMessage, and it is processed against the
 * session.
 */
package com.zendazo.server;

import com.zendazo.server.message.ThreadMessage;

import java.io.IOException;

public class SessionWorkerThread extends MessageProcessorThread
{
   private int threadId;
   private ClientSession clientSession;

   public SessionWorkerThread(int threadId, String name,
                              ClientSession clientSession)
   {
      super(name, clientSession);
      this.threadId = threadId;
      this.clientSession = clientSession;
   }

   public SessionWorkerThread(int threadId, String name,
                              ThreadGroup threadGroup, ClientSession clientSession)
   {
      super(name, threadGroup, clientSession);
      this.threadId = threadId;
      this.clientSession = clientSession;
   }

   public int getThreadId()
   {
      return threadId;
   }

   public ClientSession getClientSession()
   {
      return clientSession;
   }

   public void run()
   {
      // Set before super.run, so the id is in place before any message is processed on this
      // thread.
      clientSession.setThreadIdOfCurrentThread(threadId);
      super.run();
   }

   protected void processMessage(Object msg) throws IOException
   {
      ((ThreadMessage) msg).processMessage(clientSession);
   }
}
