/*
 * Converts a TN business document into a JSON integration request string, and parses a JSON
 * integration response back into an IntegrationResponse. createIntegrationRequest builds the
 * metadata: partner display names come from getPartnerName, and the attributes carry a $duplicate
 * flag. It reads the delivery content as bytes, using getBytesFromInputStream for streams, and
 * takes the charset from getContentEncoding. It then Base64-encodes the content and writes the
 * whole request with IDataJSONCoder. getResponse works the other way, reading the optional "error"
 * and "response" documents and Base64-decoding the content with the declared encoding. All methods
 * are static and share no state.
 */
package com.wm.app.tn.integration;

import com.zallador.util.IDataMap;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.IDataUtilExtension;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.mail.internet.ContentType;

import org.apache.commons.lang.StringUtils;

/**
 * Convert bdse object into integration json and vice-versa
 * 
 *
 */
public class IntegrationUtil {
	
	/**
	 *  Default encoding.
	 */
	private static final String DEFAULT_ENCODING="UTF8";
	
	/**
	 * Creates the integration request by parsing TN bizdoc EDI.
	 *
	 * @param bizdoc
	 *            the bizdoc
	 * @return the string
	 * @throws InvalidDatatypeException
	 *             the Invalid Datatype exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String createIntegrationRequest(BizDocEnvelope bizdoc)
			throws InvalidDatatypeException, IOException {
		String jsonString = null;
		byte[] contentData = null;
		// UTF-8 stays the reported encoding when the bizdoc has no delivery content; otherwise it
		// is replaced by the charset found on the first content part.
		Charset charsetValue=StandardCharsets.UTF_8;

		IntegrationRequest request = new IntegrationRequest();

		// set metadata
		IntegrationMetadata metadata = new IntegrationMetadata();
		// Sender and receiver become partner display names. These can be null, because
		// getPartnerName logs lookup failures and returns null instead of throwing.
		metadata.setSender(getPartnerName(bizdoc.getSenderId()));
		metadata.setReceiver(getPartnerName(bizdoc.getReceiverId()));
		metadata.setDocumentId(bizdoc.getInternalId());
		metadata.setDocumentType(bizdoc.getDocType().getName());
		metadata.setUserStaus(bizdoc.getUserStatus());
		metadata.setGroupId(bizdoc.getGroupId());
		metadata.setConversationID(bizdoc.getConversationId());
		// set attributes
		IData attributes = bizdoc.getAttributes();
		// A fresh IData is created when the bizdoc has no attributes, so the $duplicate flag
		// always has a document to go into.
		if (attributes == null) {
			attributes = IDataFactory.create();
		}
		// set duplicate attribute
		ValuesEmulator.put(attributes, "$duplicate", "false");
		// $duplicate is first written as "false" and only overwritten with "true" here, so every
		// request carries the key as a string.
		if (bizdoc.isDuplicate()) {
			ValuesEmulator.put(attributes, "$duplicate", "true");
		}
		metadata.setAttributes(attributes);

		request.setMetadata(metadata);

		// set content
		IntegrationContent content = new IntegrationContent();
		// base64 encoded for content.
	    Object bizdocContent = bizdoc.getDeliveryContent();
    	if(bizdocContent!=null) {
    		if(bizdocContent instanceof byte[]) {
    			contentData=(byte[]) bizdocContent;
    		}
    		else if(bizdocContent instanceof InputStream) {
    			contentData=getBytesFromInputStream((InputStream) bizdocContent);
    		}

    		// The same charset turns the bytes into text and is passed to Base64.encode. For a
    		// part whose MIME type is "text/plain; charset=ISO-8859-1", the content is read and
    		// encoded as ISO-8859-1, and the request reports that charset name.
    		charsetValue=getContentEncoding(bizdoc);
    		content.setContent(Base64.encode(new String(contentData,charsetValue), charsetValue.name()));
    	}
    	
		content.setType(bizdoc.getDocType().getType());
		content.setEncoding(charsetValue.name());
		BizDocContentPart[] contentParts = bizdoc.getContentParts();
		if (contentParts != null) {
			// Part names keep the order returned by getContentParts; with no parts the field keeps
			// the IntegrationContent default of null.
			String[] contentPartNames = Arrays.stream(contentParts).map(BizDocContentPart::getPartName).toArray(String[] :: new);
			content.setContentPartNames(contentPartNames);
		}
		request.setRequest(content);

		// json coder
		IDataJSONCoder jsonCoder = new IDataJSONCoder();

		jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(DEFAULT_ENCODING));

		ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();

		// encode to string.
		jsonCoder.encode(encodedStream, request);

		jsonString = new String(encodedStream.toByteArray(), DEFAULT_ENCODING);

		return jsonString;
	}
	
	/**
	 * Get mimetype from bizdoc and returns charset for encoding value.
	 * 
	 * @param bizdoc
	 * @return charsert value
	 */
	private static Charset getContentEncoding(BizDocEnvelope bizdoc) {
		// Only the first content part's MIME type is consulted. With no parts or an empty MIME
		// type, the result is UTF-8. Any failure, such as bad MIME syntax or an unknown charset
		// name, also yields UTF-8 and is only logged at info level.
		Charset charset = StandardCharsets.UTF_8;
		try {
			String encoding;
			BizDocContentPart bizDocContentPart;
			ContentType content;
			BizDocContentPart[] bizDocContentParts = bizdoc.getContentParts();

			if (bizDocContentParts != null && bizDocContentParts.length > 0) {
				bizDocContentPart = bizDocContentParts[0];

				String mimeType = bizDocContentPart.getMimeType();

				if (StringUtils.isNotEmpty(mimeType)) {
					content = new ContentType(mimeType);
					encoding = content.getParameter("charset");
					// A MIME type without a charset parameter, e.g. "application/edi", falls back
					// to UTF8. A charset value such as " utf-16 " is trimmed before lookup.
					charset = Charset.forName(StringUtils.isNotEmpty(encoding) ? encoding.trim() : DEFAULT_ENCODING);
				}
			}
		} catch (Exception e) {
			SystemLog2.logInfo(e);
		}
		return charset;
	}
	
	/**
	 * Parse the response json to return IData value.
	 * 
	 * @param jsonString
	 * @return the IData iresponse
	 * @throws IOException
	 */
	public static IntegrationResponse getResponse(String jsonString) throws IOException {
		IntegrationResponse response = new IntegrationResponse();

		// "error" and "response" are read independently, so the returned response may carry
		// either, both or neither; missing keys leave those fields unset.
		IData output = IDataUtilExtension.extractDocumentFromJSONBytes(jsonString.getBytes());
		IData errorData = (IData) ValuesEmulator.get(output, "error");
		if (errorData != null) {
			IntegrationError error = new IntegrationError();
			error.setCode(ValuesEmulator.getString(errorData, "code"));
			error.setMessage(ValuesEmulator.getString(errorData, "message"));
			response.setError(error);
		}

		IData responseIntegration = (IData) ValuesEmulator.get(output, "response");
		if (responseIntegration != null) {
			IntegrationContent responseContent = new IntegrationContent();
			String encoding=ValuesEmulator.getString(responseIntegration, "encoding");
			// Content is Base64-decoded into text with the response's declared encoding, or with
			// UTF8 when that field is missing or empty.
			if(Strings.isEmpty(encoding)){
				encoding="UTF8";
			}
			//content.
			responseContent.setContent(Base64.decode(ValuesEmulator.getString(responseIntegration, "content"), encoding));
			responseContent.setType(ValuesEmulator.getString(responseIntegration, "type"));
			
			// Attachments and headers are read through IDataMap as an IData array and an IData.
			// Only content, type, attachments and headers are copied into the result.
			IDataMap pipelineMap = new IDataMap(responseIntegration);
			
			//set the attachments
			IData[] attachments = pipelineMap.getAsIDataArray("attachments");
			responseContent.setAttachments(attachments);
			
			//set the headers
			IData headers = pipelineMap.getAsIData("headers");
			responseContent.setHeaders(headers);
			
			response.setResponse(responseContent);
		}
		return response;
	}
	
    /**
     * Get partner name.
     *
     * @param partnerId the partner id
     * @return the partner name, or null if no profile summary is available
     */
    private static String getPartnerName(String partnerId){
    	ProfileSummary profileSummary=null;
    	try {
			 // A ProfileStoreException is logged and turns into a null name rather than aborting
			 // the request.
			 profileSummary=ProfileStore.getProfileSummary(partnerId);
		} catch (ProfileStoreException e) {
			SystemLog2.logError(e);
		}
		return profileSummary != null ? profileSummary.getDisplayName() : null;
    }
    
    /**
     * Get byte array from input stream
     * 
     * @param is
     * @return byte array value
     * @throws IOException
     */
	private static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[0xFFFF];

        // Reads until end of stream. The stream is not closed here, so closing it is left to
        // whoever owns it.
        for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
            os.write(buffer, 0, len);
        }

        return os.toByteArray();
    }
}
