package com.wm.app.tn.err;

/**
 * An exception whose information is a message, the location it concerns and a detail. Its info
 * string carries the three as an XML element:
 * {@code <EXMLException><message>..</message><location>..</location><detail>..</detail></EXMLException>},
 * which EXMLExceptionParser reads back.
 */
public class EXMLException extends Exception {
	private static final long serialVersionUID = 1L;

	private String info;
	private final String location;
	private final String detail;

	public EXMLException(String msg, Throwable cause) {
		this(msg, "", cause == null ? "" : cause.toString(), cause);
	}

	private EXMLException(String msg, String location, String detail, Throwable cause) {
		super(msg, cause);
		this.info = msg;
		this.location = location;
		this.detail = detail;
	}

	/**
	 * Builds the exception from a message of the facility's resource bundle.
	 *
	 * @param fac the SystemLog2 facility
	 * @param code the message number
	 * @param location what the error concerns
	 * @param detail more about the error
	 * @param args the message arguments
	 * @param cause the cause, or null
	 */
	public static EXMLException fromResource(int fac, String code, String location, String detail, String[] args,
			Throwable cause) {
		return new EXMLException(SystemLog2.clientFormat(fac, Integer.parseInt(code), args), location, detail, cause);
	}

	/**
	 * Puts the text before the message, and returns this exception so it can be thrown again.
	 */
	public EXMLException prependInfo(String text) {
		info = info == null ? text : text + " " + info;
		return this;
	}

	public String getMessage() {
		return info;
	}

	public String getInfoString() {
		return "<EXMLException>" + element("message", info) + element("location", location)
				+ element("detail", detail) + "</EXMLException>";
	}

	private static String element(String name, String text) {
		String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + t + "</" + name + ">";
	}
}
