package com.nordenia.stubs.platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform server (see PlatformServer), written from the library's callers: answers one
 * business message sent through GatewayService.SendMessage. Handlers are kept in PlatformServer.handlers(),
 * keyed by message type; a type is looked up as sent, then without the sender's account code in front
 * ("JANGILMOREPlaceOrderRequest" finds "PlaceOrderRequest"). BusinessMessages installs the generic ones.
 */
public interface MessageHandler {

	/**
	 * Returns the reply: the Mensaje of the staged message handed back to the sender (the app reads it with
	 * StagedMessageVO.getMessage()). A PlatformError is answered as that LeapCentral error.
	 */
	String handle(Message message) throws Exception;

	/** One message as the server received it */
	class Message {
		public final PlatformServer server;
		public final Subscriber from;
		public final String accountCode;
		public final String messageType;
		/** The message content (the SubscriberMessageVO content, usually JSON) */
		public final String content;
		/** The server's base URL as the sender reached it, e.g. "http://localhost:8089/" */
		public final String base;

		Message(PlatformServer server, Subscriber from, String accountCode, String messageType, String content, String base) {
			this.server = server;
			this.from = from;
			this.accountCode = accountCode;
			this.messageType = messageType;
			this.content = content;
			this.base = base;
		}

		public JSONObject json() throws JSONException {
			return new JSONObject(content);
		}
	}
}
