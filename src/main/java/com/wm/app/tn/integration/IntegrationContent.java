package com.wm.app.tn.integration;

import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

import java.util.Arrays;

/**
 * Class to maps request/response values to IData.
 * 
 *
 */
public class IntegrationContent extends TNFixedData {

	/** serialVersionUID. **/
	private static final long serialVersionUID = 1563581363727836283L;
	
	/**Constanst**/
	private static final int CONTENT_IDX = 0;
	private static final int TYPE_IDX = 1;
	private static final int ENCODING_IDX = 2;
	private static final int CONTENT_PART_NAMES_IDX = 3;
	private static final int ATTACHMENTS_IDX = 4;
	private static final int HEADERS_IDX = 5;

	/**
	 * Instantiates a new integration content.
	 */
	public IntegrationContent() {
		this(null, null, "UTF8", null, null, null);
	}

	/**
	 * Instantiates a new integration content.
	 *
	 * @param content           the content
	 * @param type              the type
	 * @param encoding          the encoding
	 * @param contentPartNames  the content part names
	 */
	public IntegrationContent(String content, String type, String encoding, String[] contentPartNames) {
		super(new Object[][] {

				{ "content", content },

				{ "type", type },

				{ "encoding", encoding },
				
				{ "contentPartNames", contentPartNames },
				
				{ "attachments", null },
				
				{ "headers", null }
				});
	}
	
	/**
	 * Instantiates a new integration content.
	 *
	 * @param content           the content
	 * @param type              the type
	 * @param encoding          the encoding
	 * @param contentPartNames  the content part names
	 * @param attachments 		the attachments array
	 * @param headers           the headers
	 */
	public IntegrationContent(String content, String type, String encoding, String[] contentPartNames, IData[] attachments, IData headers) {
		super(new Object[][] {

				{ "content", content },

				{ "type", type },

				{ "encoding", encoding },
				
				{ "contentPartNames", contentPartNames },
				
				{ "attachments", attachments },
				
				{ "headers", headers }
				
				});
	}

	/**
	 * Gets the content.
	 *
	 * @return the content
	 */
	public String getContent() {
		return (String) get(CONTENT_IDX);
	}

	/**
	 * Sets the content.
	 *
	 * @param the
	 *            content
	 */
	public void setContent(String content) {
		set(CONTENT_IDX, content);
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return (String) get(TYPE_IDX);
	}

	/**
	 * Sets the type.
	 *
	 * @param the
	 *            type
	 */
	public void setType(final String type) {
		set(TYPE_IDX, type);
	}

	/**
	 * Gets the encoding.
	 *
	 * @return the encoding
	 */
	public String getEncoding() {
		return (String) get(ENCODING_IDX);
	}

	/**
	 * Sets the encoding.
	 *
	 * @param the
	 *            encoding
	 */
	public void setEncoding(final String encoding) {
		set(ENCODING_IDX, encoding);
	}
	
	/**
	 * Gets the content part names.
	 * 
	 * @return the content part names value.
	 */
	public String[] getContentPartNames() {
		return (String[]) get(CONTENT_PART_NAMES_IDX);
	}
	
	/**
	 * Sets the content part names.
	 *
	 * @param content part names
	 */
	public void setContentPartNames(String[] contentPartNames) {
		set(CONTENT_PART_NAMES_IDX, contentPartNames);
	}
	
	
	/**
	 * Gets the attachments.
	 * 
	 * @return IData array value.
	 */
	public IData[] getAttachments() {
		return (IData[]) get(ATTACHMENTS_IDX);
	}
	
	/**
	 * Sets the attachments.
	 * 
	 * @param attachments
	 */
	public void setAttachments(IData[] attachments) {
		set(ATTACHMENTS_IDX, attachments);
	}
	
	/**
	 * Gets the headers.
	 * 
	 * @return IData headers value.
	 */
	public IData getHeaders() {
		return (IData) get(HEADERS_IDX);
	}
	
	/**
	 * Sets the headers.
	 * 
	 * @param headers
	 */
	public void setHeaders(IData headers) {
		set(HEADERS_IDX, headers);
	}
	
	/**
	 * Overriding toString() to genarate standard toString message.
	 *
	 * @return the string
	 */
	@Override
	public final String toString() {
		String concat[] = new String[] { 
				"Content: ", 
				getContent(), 
				"\n", 
				"Type:      ", 
				getType(), 
				"\n", 
				"Encoding: ",
				getEncoding(),
				"\n", 
				"Content Part Names : ",
				getContentPartNames() != null? String.join(",", getContentPartNames()): "null",
				"\n",
				"Attachments : ",
				getAttachments() != null? Arrays.toString(getAttachments()): "null",
				"\n",
				"Headers : ",
				getHeaders() != null? getHeaders().toString(): "null"
				};
		
		return I18NUtil.concat(concat);
	}

}
