/*
 * Checked exception carrying an integer error code, such as IRA_SYSTEM_SERVICE or IRA_WRITE_ERROR,
 * from sending an IR code.
 */
package com.cydero.remot.model.ir;

public class InfraredException extends Exception {

	static int exceptionType = -1;
	private final int errorType;
	public static int IRA_SYSTEM_SERVICE = 0;
	public static int IRA_WRITE_ERROR = 1;

	public InfraredException(int errorType) {
		exceptionType = errorType;
		this.errorType = errorType;
	}

	public int getExceptionType() {
		return errorType;
	}
}
