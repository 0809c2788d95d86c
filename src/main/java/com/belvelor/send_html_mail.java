/*
 * Sends single HTML emails over authenticated SMTP and, from main, works through a database table
 * of unsent messages. main reads each email_info1 row whose send_ok is null or empty, marks it
 * 'sent' at once, and starts one thread per row. Each thread calls sendData and then, over its own
 * connection, overwrites send_ok with the text true or false from that call. sendData reports
 * failure by returning false rather than throwing.
 */
package com.belvelor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class send_html_mail {
	/**
	 * Returns true once Transport.send completes; any exception, from a bad address or from the
	 * server, is caught and becomes false, so callers never learn the cause.
	 */
	public boolean sendData(String toAddress, String subject, String content) {
		try {
			Session session = Session.getInstance(getProperties(),new Authentic());
			Message msg = new MimeMessage(session);

			Address from = new InternetAddress("webmaster@mailer.example");
			msg.setFrom(from);
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
			msg.setSubject(subject);
			
			// The HTML body is the only part of a multipart message and is declared with the GBK
			// charset.
			Multipart mp = new MimeMultipart();  
			BodyPart html = new MimeBodyPart();
			html.setContent(content,"text/html;charset=GBK");
			mp.addBodyPart(html);
			
			
			msg.setContent(mp);
			msg.setSentDate(new Date());
			Transport.send(msg);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private Properties getProperties() {
		Properties prop = new Properties();
		prop.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.mailer.example"));
		prop.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		// With auth set to true the session asks the Authentic instance for credentials when
		// sending; host and port can be overridden through system properties and default to port
		// 25.
		prop.put("mail.smtp.auth", "true");
		return prop;
	}
	
	class Authentic extends Authenticator{
		public Authentic(){}
		public PasswordAuthentication getPasswordAuthentication(){
			return new PasswordAuthentication("webmaster@mailer.example",System.getProperty("mail.smtp.password","<smtp-password>"));
		}
	}

	public static void main(String[] args) {
		Connection ct =null;
		Statement stm1=null;
		Statement stm2=null;
		ResultSet rs = null;
		try{
			System.out.println(new Date()+" start send mail");
			Class.forName("oracle.jdbc.driver.OracleDriver");
			ct = DriverManager.getConnection(System.getProperty("db.url","jdbc:oracle:thin:@203.0.113.10:1521:boss"), "boss", System.getProperty("db.password", "<db-password>"));
			stm1 = ct.createStatement();
			stm2=ct.createStatement();
			rs = stm1.executeQuery("select * from email_info1 where send_ok is null or send_ok =''");
			while(rs.next()){
				// Marking the row before its thread starts keeps a later run of main from
				// selecting it again while the send is still under way.
				stm2.execute("update email_info1 set send_ok='sent' where email_id="+ rs.getString("email_id"));
				final String address=rs.getString("receive_user");
				final String subject=rs.getString("subject");
				final String content=rs.getString("email_content");
				final String mail_id=rs.getString("email_id");
				Thread t=new Thread(){
					public void run(){
						Connection ct=null;
						Statement stm1=null;
						System.out.println(new Date()+" sending mail to "+address+subject+content);
						try{
							send_html_mail s=new send_html_mail();
							boolean flag=s.sendData(address,subject,content);
							Class.forName("oracle.jdbc.driver.OracleDriver");
							ct = DriverManager.getConnection(System.getProperty("db.url","jdbc:oracle:thin:@203.0.113.10:1521:boss"), "boss", System.getProperty("db.password", "<db-password>"));
							stm1 = ct.createStatement();
							// Each thread opens its own connection rather than sharing the loop's,
							// and flag is written as the string true or false, which the selection
							// query above no longer matches.
							stm1.execute("update email_info1 set send_ok='"+flag+"' where email_id="+ mail_id);
						}catch(Exception e){
							System.out.println(new Date()+e.toString());
						}finally
						{
							try
							{		
								stm1.close();
								ct.close();
							}catch(Exception e){
								
							}
						}
					}
				};
				t.start();
			}
			System.out.println(new Date()+" sendmail over ");
		}catch(Exception e)
		{ 
			e.printStackTrace();
			System.out.println(e.toString());
		}finally
		{
			try
			{		
				stm1.close();
				stm2.close();
				ct.close();
			}catch(Exception e){
				
			}
		}
	}
}
