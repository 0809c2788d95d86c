create sequence email_ids start with 1 increment by 1;

create table email_info1 (
  email_id number primary key,
  receive_user varchar2(200),
  subject varchar2(500),
  email_content clob,
  send_user varchar2(200),
  send_date date,
  f_id varchar2(200),
  send_ok varchar2(10)
);
