/*
 * Checked exception that carries a PsiCode along with the usual message and cause constructors.
 */
package com.evdaro.w.installer;

public class DownloadServiceException extends Exception {
	PsiCode code;
	
	public DownloadServiceException(PsiCode code) {
		super();
		this.code = code;
	}
	
	public DownloadServiceException(PsiCode code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}
	
	public DownloadServiceException(PsiCode code, Throwable throwable) {
		super(throwable);
		this.code = code;
	}
	
	public DownloadServiceException(PsiCode code, String detailMessage, Throwable throwable) { 
		super(detailMessage, throwable);
		this.code = code;
	}
	
    public PsiCode getPsiCode() {
    	return code;
    }
    	
    /**
     * Delegates to the stored PsiCode, so this throws NullPointerException if the code was passed
     * as null.
     */
    public int getCode(){
    	return code.getCode();
    }
}
