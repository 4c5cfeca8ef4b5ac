package com.nordenia.leaplibrary.commons.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class Serializable.java.
 * 
 */
public interface Serializable {
	
	/**
	 * Metodo `readObject`
	 *
	 * @param inputStream
	 * @throws IOException
	 */
	public void readObject(DataInputStream inputStream) throws IOException;

	/**
	 * Metodo `writeObject`
	 * 
	 * @param outputStream
	 * @throws IOException
	 */
	public void writeObject(DataOutputStream outputStream) throws IOException;		
}
