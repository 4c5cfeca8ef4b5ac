package com.nordenia.leaplibrary.commons.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Define how an object can be
 * inflated from or write as XML
 */
public interface XMLAble {
	
	/**
	 * @param document - document used to create the xml elements through
	 * {@link Document#createElement(java.lang.String)}
	 * @return xml node
	 * @throws Exception
	 */
    public Node toXML(Document document ) throws Exception ;
    
    /**
     * Fills this object from the given node, the reverse of toXML.
     */
    public void fromXML( Node node ) throws Exception;

}
