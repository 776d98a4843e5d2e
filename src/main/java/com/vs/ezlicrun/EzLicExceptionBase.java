package com.vs.ezlicrun;

/**
 * The exception thrown by all licensing operations. Its message carries the
 * error code and, where one is given, the text.
 */
public class EzLicExceptionBase extends Exception {

	private EzLicExceptionBase(int code, String msg) {
		super("License error " + code + (msg == null ? "" : ": " + msg));
	}
	
	public static void throwLicenseException(int code, String msg)
	throws EzLicExceptionBase {
		throw new EzLicExceptionBase(code, msg);
	}
	
	public static void throwLicenseException(String msg, int code)
	throws EzLicExceptionBase {
		throw new EzLicExceptionBase(code, msg);
	}
}
