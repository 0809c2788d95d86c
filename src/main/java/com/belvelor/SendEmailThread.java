package com.belvelor;

public class SendEmailThread implements Runnable{
	
	String toAddress;
	String subject;
	String tmpstr;
	public SendEmailThread(String toAddress,String subject,String tmpstr){
		this.toAddress=toAddress;
		this.subject=subject;
		this.tmpstr=tmpstr;
	}
	/**
	 * One send per thread; the boolean result of sendData is discarded.
	 */
	public void run(){
		send_html_mail t = new send_html_mail();
		t.sendData(toAddress,subject,tmpstr);
	} 
}
