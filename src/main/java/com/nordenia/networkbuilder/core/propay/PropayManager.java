/*
 * Registers a payment method by building a SOAP CreatePaymentMethod request from a PropayRequest,
 * posting it to the URL held in a string resource, and reading selected elements of the reply into
 * a PropayResponse. execute runs the three steps in order: parseReqCreateProfileXML serializes the
 * request, an HTTP POST sends it, and processResponse pulls out the payment method id and result
 * fields. The showLogs flag gates all logging. The call blocks on network I/O, so it must run off
 * the Android main thread.
 */
package com.nordenia.networkbuilder.core.propay;

import android.content.Context;
import android.util.Log;

import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;
import com.nordenia.stencil.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only the context and the logging flag, so each execute call stands alone and shares no
 * connection state.
 */
public class PropayManager {
	
	private static final String TAG = "PropayManager";
	
	private static final String ACTION_SERVICE_URL = "http://propay.com/SPS/contracts/SPSService"; 
	/**
	 * Sent as the SOAPAction header.
	 */
	private static final String SOAP_ACTION = "http://propay.com/SPS/contracts/SPSService/CreatePaymentMethod";
	/**
	 * Written into the identification block of every request, together with the biller account id.
	 */
	private static final String AUTHENTICATION_TOKEN = "YOUR_AUTHENTICATION_TOKEN";
	private static final String BILLER_ACCOUNT_ID = "YOUR_BILLER_ACCOUNT_ID";
	
	private Context context;
	
	/**
	 * When true, the service URL, the request length and the full response body go to the log.
	 */
	private boolean showLogs;
	
	public PropayManager(Context context, boolean showLogs) {
		this.context = context;
		this.showLogs = showLogs;
	}
	
	/**
	 * Any failure in building, sending or parsing reaches the caller as a checked Exception. The
	 * body is parsed whatever the HTTP status code.
	 */
	public PropayResponse execute(PropayRequest request) throws Exception {
		
		// The endpoint comes from the string resource, so changing it needs no code change here.
		if (this.showLogs)Log.i(PropayManager.TAG, "URL "+context.getString(R.string.PROPAY_SERVICE_URL));
		
		String xml = parseReqCreateProfileXML(request, context);
		
		// the request carries the authentication token and card data, so only its size is logged
		if (this.showLogs)Log.i(PropayManager.TAG, "REQUEST "+ xml.length() + " chars");
		
        // A new client is created on every call.
        HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(context.getString(R.string.PROPAY_SERVICE_URL));
		
		// Encoded as UTF-8 to match the encoding the serializer declares in the XML prolog.
		StringEntity se = new StringEntity(xml, "UTF-8");
        se.setContentType("text/xml");
        
        // This header names the operation to invoke, on top of the element in the body.
        httpPost.addHeader("SOAPAction", SOAP_ACTION);
        httpPost.setEntity(se);
		
        // Blocks until the server replies or the connection fails.
        HttpResponse httpResponse = httpClient.execute(httpPost);
        
        HttpEntity resEntity = httpResponse.getEntity();
        String responseXML = EntityUtils.toString(resEntity);
        
        if (this.showLogs)Log.i(PropayManager.TAG, "RESPONSE "+responseXML);
        
        return processResponse(responseXML);
        
	}
	
	
	/**
	 * Builds the envelope as a DOM. Prefixed names are passed whole to createElement, and the
	 * namespaces are declared as plain xmlns attributes on the envelope, so the serializer writes
	 * the prefixes exactly as given. Children appear in the order they are appended, so reordering
	 * these blocks reorders the output.
	 */
	private String parseReqCreateProfileXML(PropayRequest request, Context context) throws ParserConfigurationException, TransformerException, SAXException, IOException {
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	    Document document = documentBuilder.newDocument();
	    
	    Element envelopeElement = document.createElement("soapenv:Envelope");
	    envelopeElement.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
	    envelopeElement.setAttribute("xmlns:con", "http://propay.com/SPS/contracts");
	    envelopeElement.setAttribute("xmlns:typ", "http://propay.com/SPS/types");
	    document.appendChild(envelopeElement);
	    
	    // The SOAP header is emitted even though it stays empty.
	    Element headerElement = document.createElement("soapenv:Header");
	    envelopeElement.appendChild(headerElement);
	    
	    Element bodyElement = document.createElement("soapenv:Body");
	    envelopeElement.appendChild(bodyElement);
	    
	    Element createPaymentMathodMessageElement = document.createElement("con:CreatePaymentMethod");
	    bodyElement.appendChild(createPaymentMathodMessageElement);
	    
	    Element identificationElement = document.createElement("con:identification");
	    createPaymentMathodMessageElement.appendChild(identificationElement);
	    
	    Element authTokenElement = document.createElement("typ:AuthenticationToken");
	    identificationElement.appendChild(authTokenElement);
	    authTokenElement.appendChild(document.createTextNode(AUTHENTICATION_TOKEN));
	    
	    Element billerAccountIdElement = document.createElement("typ:BillerAccountId");
	    identificationElement.appendChild(billerAccountIdElement);
	    billerAccountIdElement.appendChild(document.createTextNode(BILLER_ACCOUNT_ID));
	    
	    Element pmAddElement = document.createElement("con:pmAdd");
	    createPaymentMathodMessageElement.appendChild(pmAddElement);
	    
	    Element accountCountryCodeElement = document.createElement("typ:AccountCountryCode");
	    pmAddElement.appendChild(accountCountryCodeElement);
	    // Text nodes are escaped when serialized, so a request value holding < or & cannot break
	    // the document's structure.
	    accountCountryCodeElement.appendChild(document.createTextNode(request.accountCountryCode));
	    
	    Element accountNameCodeElement = document.createElement("typ:AccountName");
	    pmAddElement.appendChild(accountNameCodeElement);
	    accountNameCodeElement.appendChild(document.createTextNode(request.accountName));
	    
	    Element accountNumberCodeElement = document.createElement("typ:AccountNumber");
	    pmAddElement.appendChild(accountNumberCodeElement);
	    accountNumberCodeElement.appendChild(document.createTextNode(request.accountNumber));
	    
	    Element descriptionElement = document.createElement("typ:Description");
	    pmAddElement.appendChild(descriptionElement);
	    descriptionElement.appendChild(document.createTextNode(request.description));
	    
	    Element expirationDateElement = document.createElement("typ:ExpirationDate");
	    pmAddElement.appendChild(expirationDateElement);
	    expirationDateElement.appendChild(document.createTextNode(request.expirationDate));
	    
	    Element payerAccountIdElement = document.createElement("typ:PayerAccountId");
	    pmAddElement.appendChild(payerAccountIdElement);
	    payerAccountIdElement.appendChild(document.createTextNode(request.payerAccountId));
	    
	    Element paymentMethodTypeElement = document.createElement("typ:PaymentMethodType");
	    pmAddElement.appendChild(paymentMethodTypeElement);
	    paymentMethodTypeElement.appendChild(document.createTextNode(request.paymentMethodType));
	    
	    // Each address and contact field of the request becomes a child of BillingInformation, in
	    // the order appended below.
	    Element billinInformationElement = document.createElement("typ:BillingInformation");
	    pmAddElement.appendChild(billinInformationElement);
	    
	    Element address1Element = document.createElement("typ:Address1");
	    billinInformationElement.appendChild(address1Element);
	    address1Element.appendChild(document.createTextNode(request.address1));
	    
	    Element address2Element = document.createElement("typ:Address2");
	    billinInformationElement.appendChild(address2Element);
	    address2Element.appendChild(document.createTextNode(request.address2));
	    
	    Element cityElement = document.createElement("typ:City");
	    billinInformationElement.appendChild(cityElement);
	    cityElement.appendChild(document.createTextNode(request.city));
	    
	    Element countryElement = document.createElement("typ:Country");
	    billinInformationElement.appendChild(countryElement);
	    countryElement.appendChild(document.createTextNode(request.country));
	    
	    Element emailElement = document.createElement("typ:Email");
	    billinInformationElement.appendChild(emailElement);
	    emailElement.appendChild(document.createTextNode(request.email));
	    
	    Element stateElement = document.createElement("typ:State");
	    billinInformationElement.appendChild(stateElement);
	    stateElement.appendChild(document.createTextNode(request.state));
	    
	    Element telephoneNumberElement = document.createElement("typ:TelephoneNumber");
	    billinInformationElement.appendChild(telephoneNumberElement);
	    telephoneNumberElement.appendChild(document.createTextNode(request.telephoneNumber));
	    
	    Element zipCodeElement = document.createElement("typ:ZipCode");
	    billinInformationElement.appendChild(zipCodeElement);
	    zipCodeElement.appendChild(document.createTextNode(request.zipCode));
	    
	    TransformerFactory factory = TransformerFactory.newInstance();
	    Transformer transformer = factory.newTransformer();
	    Properties outFormat = new Properties();
	    // Indented output with an explicit XML 1.0 UTF-8 declaration.
	    outFormat.setProperty( OutputKeys.INDENT, "yes" );
	    outFormat.setProperty( OutputKeys.METHOD, "xml" );
	    outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
	    outFormat.setProperty( OutputKeys.VERSION, "1.0" );
	    outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
	    transformer.setOutputProperties( outFormat );
	    // Serializing from the document element still yields the declaration, because
	    // OMIT_XML_DECLARATION is set to no.
	    DOMSource domSource = new DOMSource( document.getDocumentElement());
	    OutputStream output = new ByteArrayOutputStream();
	    StreamResult result = new StreamResult(output);
	    transformer.transform(domSource, result );
		
	    // toString decodes the bytes with the platform default charset, which on Android is UTF-8
	    // and so matches the declared encoding.
	    return output.toString();
	}
	
	private PropayResponse processResponse(String responseXML) throws Exception {
		
		PropayResponse propayResponse = null;
		
		XmlPullParserFactory factory;
	    XmlPullParser xpp;
	    factory = XmlPullParserFactory.newInstance();
	    // Namespace awareness makes getName return the local name without its prefix, so tags
	    // match whatever prefix the server uses.
	    factory.setNamespaceAware(true);
	    xpp = factory.newPullParser();
	    xpp.setInput(new StringReader(responseXML));
	    
	    // The first event is START_DOCUMENT, so the response object exists before any START_TAG is
	    // handled.
	    int eventType = xpp.getEventType();
	    
	    do {
	    	
	    	switch (eventType) {
            	case XmlPullParser.START_DOCUMENT:
            		propayResponse = new PropayResponse();
            		// The raw reply is kept alongside the parsed fields.
            		propayResponse.xml = responseXML;
            		
            		break;
            	case XmlPullParser.START_TAG:
            		
            		String xppName = xpp.getName();
            		
            		// nextText reads the element's text up to its end tag. If an element name
            		// repeats, the last value wins, and fields whose tags never appear stay null.
            		if(xppName.equals(PropayResponse.PAYMENT_METHOD_ID)) {
            			propayResponse.paymentMethodId = xpp.nextText();
            		} else if (xppName.equals(PropayResponse.RESULT_CODE)) {
            			propayResponse.resultCode = xpp.nextText();
            		} else if (xppName.equals(PropayResponse.RESULT_MESSAGE)) {
            			propayResponse.resultMessage = xpp.nextText();
            		} else if (xppName.equals(PropayResponse.RESULT_VALUE)) {
            			propayResponse.resultValue = xpp.nextText();
            		} 
            		
            		break;
            	default:
	    	}
	    	
	    	// Advancing after a nextText call moves past the end tag that nextText left the parser
	    	// on, so no element is read twice.
	    	eventType = xpp.next();
	    	
	    } while (eventType != XmlPullParser.END_DOCUMENT);
	    
		// Null only if the START_DOCUMENT event never appears before the loop ends.
		return propayResponse;
		
	}
	
}
