/*
 * Opens a WebSocket connection, runs a challenge handshake, and then starts a background thread
 * that passes every received packet to registered listeners. During the handshake the transport
 * uses an AESEnvelop built from a fixed key, and message bodies are read with a second AESEnvelop
 * built from the device password. The client, the password envelop and the connected flag are
 * shared between the caller's thread and the reader thread. Listeners should be added before
 * connect so they see packets from the start.
 */
package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.jwebsocket.api.Envelop;
import org.jwebsocket.api.WebSocketClient;
import org.jwebsocket.api.WebSocketEvent;
import org.jwebsocket.api.WebSocketException;
import org.jwebsocket.api.WebSocketListener;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.impl.AESEnvelop;
import org.jwebsocket.impl.WebSocketClientImpl;

public class Protocol
{
    // Key used for the transport envelop during the authentication handshake
    private final String DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER";
    /**
     * The one client used by the handshake, the reader thread and disconnect.
     */
    private WebSocketClient websocketClient;
    /**
     * Built from the device password in authenticate and returned by getEnvelop. It is null until
     * the first authenticate call.
     */
    private Envelop envelopCipherMessage = null;
    private boolean connected;
    
    /**
     * Started by connect only after the handshake succeeds. Otherwise its receive calls would
     * compete with the handshake's own receive calls for the challenge replies.
     */
    private class InboundProcess extends Thread
    {
        public void run()
        {
            WebSocketEvent webSocketEvent = null;
            // Set here rather than in connect, so the flag is only true once the reader thread is
            // running.
            connected = true;
            
            while(connected)
            {
                try
                {
                    WebSocketPacket webSocketPacket = websocketClient.receive();
                    webSocketEvent = new WebSocketEvent("Receive packet");
                    websocketClient.notifyMessage(webSocketEvent, 
                            webSocketPacket);
                }
                catch(Exception e)
                {
                    // Any failure ends the loop, and the exception message goes into the event
                    // passed to close.
                    connected = false;
                    webSocketEvent = new WebSocketEvent("Receive exception: "
                            + e.getMessage());
                }
            }
            try
            {
                // If disconnect ended the loop between receives, the last "Receive packet" event
                // is used instead. A WebSocketException from close is ignored.
                websocketClient.close(webSocketEvent);
            }
            catch (WebSocketException ex)
            {
            }
        }
    }
    
    public Protocol()
    {
        websocketClient = new WebSocketClientImpl(null);
    }
    
    public void connect(String aURL, int aPort, String aDeviceId, 
            String aDevicePassword, String aSubscriberId, 
            String aAppCode, String aAccountCode) 
            throws WebSocketException
    {
        // Closes the previous connection before opening a new one.
        if (connected)
        {
            websocketClient.close(null);
        }
        websocketClient.open(aURL, aPort);
        try
        {
            authenticate(aDeviceId, aDevicePassword, aSubscriberId, 
                    aAppCode, aAccountCode);
        }
        catch (Exception ex)
        {
            // Only the message of the original exception is kept. No reader thread is started
            // after a failure.
            throw(new WebSocketException(ex.getMessage()));
        }
        InboundProcess inboundProcess = new InboundProcess();
        inboundProcess.start();
    }
    
    public void disconnect() throws WebSocketException
    {
        // Cleared before closing so the reader loop stops and does not keep calling receive.
        connected = false;
        try
        {
            websocketClient.close();
        }
        catch(WebSocketException e)
        {
        }
    }
    
    public void authenticate(String aDeviceId, String aDevicePassword, 
            String aSubscriberId, String aAppCode, String aAccountCode)
        throws Exception
    {
        // The fixed key wraps transport traffic only while the handshake runs.
        websocketClient.setEnvelop(new AESEnvelop(DEFAULT_KEY));
        envelopCipherMessage = new AESEnvelop(aDevicePassword);
        
        ClientAuthRequest clientAuthRequest = new ClientAuthRequest();
        
        clientAuthRequest.setDeviceId(aDeviceId);
        clientAuthRequest.setSubscriberId(aSubscriberId);
        clientAuthRequest.setAppCode(aAppCode);
        clientAuthRequest.setAccountCode(aAccountCode);
        clientAuthRequest.setLfdkVersion("3.5.0");

        Message messageClientAuthRequest = new Message(null);
        messageClientAuthRequest.setMessage(clientAuthRequest);
        websocketClient.send(messageClientAuthRequest);

        WebSocketPacket incomingPacket = websocketClient.receive();
        Message messageChallengeRequest = new Message(envelopCipherMessage, 
                incomingPacket);
        AuthChallengeRequest challengeRequest = 
                (AuthChallengeRequest)messageChallengeRequest.getMessage();

        // The challenge is answered by appending "a" to it
        AuthChallengeResponse authChallengeResponse = 
                new AuthChallengeResponse();
        authChallengeResponse.setChallenge(challengeRequest.getChallenge() + 
                "a");
        // Reuses the challenge message, so the reply is sent with the password envelop.
        messageChallengeRequest.setMessage(authChallengeResponse);
        websocketClient.send(messageChallengeRequest);
        
        incomingPacket = websocketClient.receive();
        Message messageChallengeResult = 
                new Message(envelopCipherMessage, incomingPacket);
        AuthChallengeResult challengeResult = 
                (AuthChallengeResult)messageChallengeResult.getMessage();
        // On failure the exception skips the reset below, so the fixed-key transport envelop stays
        // set.
        if (!challengeResult.isAuthenticated())
            throw new Exception("Authentication failed");
        
        // After success, later traffic read by the reader thread is no longer wrapped by the fixed
        // key.
        websocketClient.setEnvelop(null);
    }
    
    public Envelop getEnvelop()
    {
        return(envelopCipherMessage);
    }
    
    /**
     * Listeners only get packets forwarded after they are added.
     */
    public void addListener(WebSocketListener aListener)
    {
        websocketClient.addListener(aListener);
    }
}
