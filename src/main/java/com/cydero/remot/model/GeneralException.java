/*
 * Exception carrying a settable message and an integer type code from the constants below. The
 * type is static, so each new GeneralException(type) overwrites one shared value, and
 * getExceptionType returns the most recent one.
 */
package com.cydero.remot.model;

public class GeneralException extends Exception{
	
	
	public String message;
	enum exTypes{NO_EXCEPTION,INTERNET_EX,PARSE_EX};
	public static int NO_EXCEPTION=-1;
	public static int INTERNET_EX=0;
	public static int PARSE_EX=1;
	public static int STRANGE_ERROR=2;
	public static int NO_DEVICE_ONSDCARD=3;
	public static int exceptionType=NO_EXCEPTION;
	
	private GeneralException(){
		
	}
	
	public GeneralException(int type){
		exceptionType=type;
	}
	
	public static void setExceptionType(int exType){
		GeneralException.exceptionType=exType;
	}
	public static int getExceptionType(){
		return exceptionType;
	}

	public void setMessage(String mes){
		message=mes;
	}
	@Override
	public String getMessage(){
		return message;
	}
}
