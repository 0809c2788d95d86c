/*
 * Runs one HTML mail send on whatever thread executes it, passing the stored recipient, subject
 * and body to send_html_mail.
 */
package com.belvelor;

public class SendEmailThread implements Runnable{
	
	String toAddress;
	String subject;
	String content;
	public SendEmailThread(String toAddress,String subject,String content){
		this.toAddress=toAddress;
		this.subject=subject;
		this.content=content;
	}
	public void run(){
		send_html_mail t = new send_html_mail();
		t.sendData(toAddress,subject,content);
	} 
}
