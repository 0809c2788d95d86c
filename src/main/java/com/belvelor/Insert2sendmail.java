package com.belvelor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Insert2sendmail {
	public void insert(String receiveUser,String subject,String content,String send_user,String f_username){
		Connection ct =null;
		PreparedStatement stm1 = null;  //insert
		Statement stm2=null; //query email_id
		PreparedStatement stm3=null;//update content
		ResultSet rs = null;
		try
		{
			Class.forName("oracle.jdbc.driver.OracleDriver");
			ct=DriverManager.getConnection(System.getProperty("db.url","jdbc:oracle:thin:@203.0.113.10:1521:boss"),"boss",System.getProperty("db.password","<db-password>"));
			// The row is committed only once its whole body is appended, so the sender never
			// sees it partial and a failed append leaves no row.
			ct.setAutoCommit(false);
			stm2=ct.createStatement();
			// Take the id from the sequence first so the insert and every content update below
			// target the same row.
			rs=stm2.executeQuery("select email_ids.nextval as email_id from dual");
			rs.next();
			String mail_id=rs.getString("email_id");
			
			String s="insert into email_info1 (email_id,receive_user,subject," +
					"email_content,send_user,send_date,f_id) values("+mail_id+",?,?,?,?,sysdate,?)";
			stm1=ct.prepareStatement(s);
			stm1.setString(1,receiveUser);
			stm1.setString(2,subject);
			// The row starts with empty content; the body is appended afterwards.
			stm1.setString(3,"");
			stm1.setString(4,send_user);
			stm1.setString(5,f_username);
			stm1.executeUpdate();
			// content is appended in chunks of 1000 characters
			stm3=ct.prepareStatement("update email_info1 set email_content=email_content||? where email_id=?");
			// Content is split into 1000-character pieces, e.g. 2500 chars gives 0-1000,
			// 1000-2000, then the last 500. If content is empty, no update runs.
			for(int i=0;i<content.length();i+=1000){
				if(i<content.length()-1000){
					stm3.setString(1,content.substring(i,i+1000));
					stm3.setString(2,mail_id);
					stm3.executeUpdate();
				}else
				{
					stm3.setString(1,content.substring(i));
					stm3.setString(2,mail_id);
					stm3.executeUpdate();
				}
			}
			ct.commit();
		}catch(Exception e)
		{ 
			// Any failure is only printed and is not reported to the caller.
			e.printStackTrace();
			System.out.println(e.toString());
		}finally
		{
			try
			{		
				ct.rollback(); // undoes a row that was not committed whole
				stm1.close();
				stm2.close();
				stm3.close();
				ct.close();
			}catch(Exception e){
				
			}
		}
	}

	public static void main(String[] args) {
		Insert2sendmail i=new Insert2sendmail();
		// Needs at least three arguments; sender and f_id are stored as empty strings.
		i.insert(args[0],args[1],args[2],"","");//receiveuser,subject,content
	}

}
