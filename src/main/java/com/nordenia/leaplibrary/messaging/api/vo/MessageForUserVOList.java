/*
 * ArrayList of MessageForUserVO items, the type handed to UserMessageServiceDelegate on success.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import java.util.ArrayList;

public class MessageForUserVOList extends ArrayList<MessageForUserVO> {
	
	private static final long serialVersionUID = 9106105964998159753L;

	public MessageForUserVOList () {
		super();
	}
	
}
