/*
 * Opens an interprocess session over a socket and fixes its encoding options. The constructor
 * hands the listener, socket, logger and identity flag to InterProcessSession. It then turns on
 * aligned encoding and sending a string's value on its first reference, and stores the caller's
 * string and primitive-array length limits. connectAndSignOn is the one-call path: it connects,
 * builds the session with both limits at 32, closes the socket if construction fails, starts the
 * session and sends a sign-on message with the credentials and application name.
 * processSignOnStatus only logs the code it is given.
 */
package com.zendazo.server;

import com.zendazo.server.message.SignOnMessage;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerSession extends InterProcessSession
{
   public ServerSession(ISessionListener listener,
                        Socket socket,
                        Logger logger,
                        boolean readStringValues,
                        boolean maintainStringObjectIdentity,
                        int maxStringEncodeLength,
                        int maxPrimArrayEncodeLength) throws IOException
   {
      super(listener, socket, logger, maintainStringObjectIdentity);

      // These assignments run after the superclass constructor has returned, so any work done
      // inside that constructor sees the superclass's values for these fields.
      this.encodeAlignedData = true;
      this.sendStringValueOnFirstRef = true;
      this.readStringValues = readStringValues;
      this.maxStringEncodeLength = maxStringEncodeLength;
      this.maxPrimArrayEncodeLength = maxPrimArrayEncodeLength;
   }

   public void processSignOnStatus(int code)
   {
      // The message is built only when FINER is enabled, and it is then written at INFO level.
      if (logger.isLoggable(Level.FINER))
      {
         logger.log(Level.INFO, "SignOn status code = " + code);
      }
   }

   public static ServerSession connectAndSignOn(String host,
                                                int port,
                                                String appName,
                                                String clientSignOnName,
                                                String clientCredentials,
                                                String clientDisplayName,
                                                Logger logger,
                                                ISessionListener listener,
                                                boolean readStringValues,
                                                boolean maintainStringObjectIdentity) throws IOException
   {
      // The Socket constructor connects at once, so an unreachable host or port throws IOException
      // before any session exists.
      Socket socket = new Socket(host, port);
      ServerSession session;
      try
      {
         session = new ServerSession(listener,
                                     socket,
                                     logger,
                                     readStringValues,
                                     maintainStringObjectIdentity,
                                     32,
                                     32);
      }
      catch (IOException e)
      {
         // Closes the socket when the session cannot be built, so the connection is not left open,
         // and then rethrows the same exception.
         socket.close();
         throw e;
      }
      // The session is started before the sign-on message is sent through it.
      session.start();

      // The two 32 values match the encode-length limits given to the constructor above.
      session.sendMessage(new SignOnMessage(clientSignOnName,
                                            clientCredentials,
                                            0,
                                            clientDisplayName,
                                            appName,
                                            32,
                                            32,
                                            maintainStringObjectIdentity,
                                            true,
                                            true));
      return session;
   }
}
