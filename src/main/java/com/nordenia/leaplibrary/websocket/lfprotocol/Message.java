/*
 * Wraps a protocol message in a JSON frame and stores it as the UTF-8 text of a WebSocket packet.
 * setMessage writes the MessageClass tag as MC, the flags C and E, and the encoded body as M.
 * getMessage reverses this: it picks the concrete class from MC, checks C and E against the
 * envelop, then decodes M. With no envelop the body is plain Base64; with one, the envelop's wrap
 * and unwrap do the encoding, so both sides need envelops with matching settings.
 */
package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.jwebsocket.api.Envelop;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.impl.WebSocketPacketImpl;

public class Message extends WebSocketPacketImpl
{
    /**
     * May be null, which selects plain Base64 bodies with C and E both false.
     */
    private Envelop envelop;
    
    public Message(Envelop aEnvelop)
    {
        super();
        envelop = aEnvelop;
    }
    
    public Message(Envelop aEnvelop, WebSocketPacket aPacket)
    {
        super();
        envelop = aEnvelop;
        // Copies the received packet's bytes so that getMessage can read them back as a string.
        this.setByteArray(aPacket.getByteArray());
    }
        
    public void setMessage(MessageClass aMessageClass) throws Exception
    {
        JSONObject meta = new JSONObject();
        meta.put("MC", aMessageClass.getName());
        if (envelop == null)
        {
            meta.put("C", false);
            meta.put("E", false);
            // Example: the body {"Challenge":"x"} is Base64-encoded, giving a frame of the form
            // {"MC":"LFChallengeRequest","C":false,"E":false,"M":"<Base64 text>"}.
            byte[] base64Encrypted = Base64.encode(
                    aMessageClass.toJSON().toString().getBytes());
            meta.put("M", new String(base64Encrypted));
        }
        else
        {
            // C and E copy the envelop's settings so the receiver can check them before it unwraps
            // M.
            meta.put("C", envelop.isCompressed());
            meta.put("E", envelop.isEncripted());
            byte[] base64Encrypted = envelop.wrap(
                    aMessageClass.toJSON().toString().getBytes());
            meta.put("M", new String(base64Encrypted));
        }
        // The whole frame becomes the packet's text, which lets Protocol reuse one Message object
        // to send its reply.
        setString(meta.toString(), "UTF-8");
    }
    
    public MessageClass getMessage() throws Exception
    {
        String messageString = this.getString();
        System.out.println("messageString: " + messageString);
        JSONObject messageJSON = new JSONObject(messageString);
        String className = messageJSON.getString("MC");
        // Stays null when MC names no known type, and the fromJSON call at the end then throws
        // NullPointerException.
        MessageClass objMessageClass = null;
        JSONObject messageContentJSONObject;
        
        System.out.println("Class name: " + className);
        if (className.equals(AuthChallengeResponse.CLASS_NAME))
        {
            objMessageClass = new AuthChallengeResponse();
        }
        else if (className.equals(AuthChallengeRequest.CLASS_NAME))
        {
            objMessageClass = new AuthChallengeRequest();
        }
        else if (className.equals(AuthChallengeResult.CLASS_NAME))
        {
            objMessageClass = new AuthChallengeResult();
        }
        else if (className.equals(ClientAuthRequest.CLASS_NAME))
        {
            objMessageClass = new ClientAuthRequest();
        }
        else if (className.equals("LFF"))
        {
            objMessageClass = new LFFResponse();
        }
        else if (className.equals("LFError"))
        {
            // Error messages are always plain Base64, regardless of the envelop
            objMessageClass = new LFError();
            // Returns early and skips the C and E checks, so an error frame still decodes when its
            // flags differ from the envelop's.
            byte[] base64Decrypted = Base64.decode(
                    messageJSON.getString("M").getBytes());
            String messageContentJSONString = new String(base64Decrypted);
            System.out.println("ERROR jsonString: " + messageContentJSONString);
            messageContentJSONObject = new JSONObject(new String(
                    base64Decrypted));
            objMessageClass.fromJSON(messageContentJSONObject);
            return(objMessageClass);
        }
                
        if (envelop == null)
        {
            // Without an envelop, a frame flagged as compressed or encrypted is rejected before
            // its body is decoded.
            if (messageJSON.getBoolean("C") != false)
            {
                throw(new Exception("Expected attribute C = false"));
            }
            if (messageJSON.getBoolean("E") != false)
            {
                throw(new Exception("Expected attribute E = false"));
            }

            byte[] base64Decrypted = Base64.decode(messageJSON.getString(
                    "M").getBytes());
            String messageContentString = new String(base64Decrypted);
            System.out.println("Null Envelop jsonString: " + messageContentString);
            messageContentJSONObject = new JSONObject(new String(
                    base64Decrypted));
        }
        else
        {
            // Example: if the envelop's isCompressed() is false and the frame has C true, this
            // throws "Expected attribute C = false".
            if (messageJSON.getBoolean("C") != envelop.isCompressed())
            {
                throw(new Exception("Expected attribute C = " + 
                    envelop.isCompressed()));
            }
            if (messageJSON.getBoolean("E") != envelop.isEncripted())
            {
                throw(new Exception("Expected attribute E = " + 
                    envelop.isEncripted()));
            }
            // unwrap gets the raw bytes of the M text, which mirrors setMessage, where wrap
            // produced them.
            byte[] base64Decrypted = envelop.unwrap(messageJSON.getString(
                    "M").getBytes());
            String messageContentString = new String(base64Decrypted);
            messageContentJSONObject = new JSONObject(messageContentString);
        }
        // The decoded body goes to the instance chosen from MC, which fills its own fields.
        objMessageClass.fromJSON(messageContentJSONObject);
        return(objMessageClass);
    }
}
