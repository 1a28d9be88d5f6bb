-- Schema of the MS Access database (SysPara.dbpath under SysPara.baseRealParentPath).
-- com.valbetro.qo.util.f runs it, statement by statement, when it creates the database file.

-- call records: query 5000, do_5000, do_updatePopModifyCustCall, associateCustCall
CREATE TABLE cust_call (ser_no TEXT(50), cust_id TEXT(20), id_oper TEXT(20), id_area TEXT(20),
 ch TEXT(10), voice_type TEXT(10), id_result TEXT(10), direction TEXT(10), id_time TEXT(30),
 wait_type TEXT(20), wait_value TEXT(50), contact TEXT(50), phone_cust TEXT(50), phone_local TEXT(50),
 call_date TEXT(10), start_time TEXT(10), end_time TEXT(10), total_time TEXT(10), id_duration TEXT(20),
 id_reason TEXT(10), id_rule TEXT(20), wait_time TEXT(10), ring_time TEXT(10), wait_result TEXT(10),
 id_satis TEXT(10), dtmf TEXT(30), busy_cnt TEXT(10), invalid_cnt TEXT(10), unpick_cnt TEXT(10),
 try_cnt TEXT(10), s1_16 TEXT(40), s2_16 TEXT(40), filename TEXT(255), memo MEMO, d1 TEXT(20),
 code_reason TEXT(20), custcall_3_16 TEXT(16), custcall_4_16 TEXT(16), custcall_5_16 TEXT(16),
 custcall_6_16 TEXT(16), custcall_7_8 TEXT(8), custcall_8_8 TEXT(8), custcall_9_8 TEXT(8),
 custcall_10_8 TEXT(8));

-- customers and their contacts: queries 5001, qo_cust_detl; do_5001, do_5006, do_cust_detl
CREATE TABLE cust (cust_id COUNTER PRIMARY KEY, contact TEXT(50), unit TEXT(100), phone1 TEXT(50),
 phone2 TEXT(50), phone3 TEXT(50), phone4 TEXT(50), phone5 TEXT(50), date_birth TEXT(10),
 id_area TEXT(20), id_oper TEXT(20), memo MEMO);
CREATE TABLE cust_detl (cust_detl_id COUNTER PRIMARY KEY, cust_id TEXT(20), cust_detl_contact TEXT(50),
 cust_detl_phone1 TEXT(50), cust_detl_phone2 TEXT(50));

-- callback requests (do_5003, MaxCallbackTimesIP/Phone, associateCustUncall) and the ones
-- taken by the proxy (cust_uncall_proxy, do_cust_uncall_proxy, do_cust_uncall_proxy_update)
CREATE TABLE cust_uncall (cust_uncall_id COUNTER PRIMARY KEY, cust_id TEXT(20), contact TEXT(50),
 unit TEXT(100), id_area TEXT(20), id_oper TEXT(20), if_callback TEXT(10), app_id TEXT(20),
 app_info TEXT(100), phone TEXT(50), phone_cust TEXT(50), phone_area TEXT(20), phone_country TEXT(20),
 phone_ext TEXT(20), id_timetype TEXT(10), schedule_date TEXT(10), schedule_time TEXT(10),
 id_time TEXT(30), call_date TEXT(10), call_time TEXT(10), memo MEMO);
CREATE TABLE cust_uncall_proxy (cust_uncallproxy_id COUNTER PRIMARY KEY, if_callback TEXT(10),
 id_area TEXT(20), app_id TEXT(20), app_info TEXT(100), contact TEXT(50), unit TEXT(100),
 phone TEXT(50), phone_area TEXT(20), phone_country TEXT(20), phone_ext TEXT(20), id_timetype TEXT(10),
 schedule_date TEXT(10), schedule_time TEXT(10), id_time TEXT(30), call_date TEXT(10),
 call_time TEXT(10), memo MEMO);
-- third-party applications allowed to post callback requests: s_app
CREATE TABLE s_app (app_id TEXT(20), app_pwd TEXT(50), is_valid TEXT(10), name_app TEXT(100));

-- SMS, fax and their notices: qo_msg, query_msg_cnt, do_msg
CREATE TABLE msg (id_msg COUNTER PRIMARY KEY, id_msg_type TEXT(10), id_msg_inout TEXT(10),
 id_msg_state INTEGER, if_bcc INTEGER, id_area TEXT(20), id_oper TEXT(20), cust_id TEXT(20),
 contact TEXT(50), sender TEXT(50), receiver TEXT(255), other TEXT(255), title TEXT(255),
 file TEXT(255), file0 TEXT(255), memo MEMO, memo2 TEXT(255), memo3 TEXT(255), memo4 TEXT(255),
 memo5 TEXT(255), msg TEXT(255), d1 TEXT(20), s1_8 TEXT(8), s2_8 TEXT(8), date_submit TEXT(10),
 time_submit TEXT(10), date_schedule TEXT(10), time_schedule TEXT(10), retry_cnt TEXT(10),
 fail_cnt TEXT(10), date_sent TEXT(10), time_sent TEXT(10), date_fail TEXT(10), time_fail TEXT(10));

-- operators, their areas, roles and skills: dm_oper, do_5008, sign-on
CREATE TABLE oper (id_oper TEXT(20) PRIMARY KEY, passwd TEXT(50), name_oper TEXT(50), id_area TEXT(20),
 id_role TEXT(20), id_skill TEXT(20), ch TEXT(10), ext TEXT(20), phone TEXT(50), sphone TEXT(20),
 sphone2 TEXT(20), email TEXT(100), id_type TEXT(10), opers TEXT(255), memo TEXT(255),
 id_valid TEXT(10));
CREATE TABLE area (id_area TEXT(20) PRIMARY KEY, name_area TEXT(50), name_area2 TEXT(50),
 name_area3 TEXT(50));
CREATE TABLE role (id_role TEXT(20) PRIMARY KEY, name_role TEXT(50));
CREATE TABLE skill (id_skill TEXT(20) PRIMARY KEY, name_skill TEXT(50));
-- actions that requests name by _idaction_ (code_action), the ones each role may do, the log
CREATE TABLE code_action (code_action TEXT(20) PRIMARY KEY, name TEXT(100));
CREATE TABLE role_action (id_role TEXT(20), code_action TEXT(20));
CREATE TABLE oper_log (id_log COUNTER PRIMARY KEY, id_oper TEXT(20), id_area TEXT(20),
 request_type TEXT(20), request_id TEXT(50), id_action TEXT(20), id_time TEXT(30), date_log TEXT(10),
 time_log TEXT(10), memo TEXT(255), memo2 TEXT(255), memo3 TEXT(255), memo4 TEXT(255));

-- number to location: qo_m6, qo_m7, qo_mobile, code_city; do_m6, do_m7, do_mobile
CREATE TABLE m6 (codes TEXT(100), id_location TEXT(20), sec TEXT(10));
CREATE TABLE m7 (codes TEXT(100), id_location TEXT(20), sec TEXT(10));
CREATE TABLE mobile (code TEXT(20) PRIMARY KEY, codes TEXT(100), city TEXT(50), province TEXT(50),
 area TEXT(20), id_location TEXT(20));
CREATE TABLE code_city (id_phonecode TEXT(20), id_location TEXT(20), name_location2 TEXT(50),
 name_location3 TEXT(50));

-- routing to agents (rule_acd) and short numbers (qo_fastsql)
CREATE TABLE rule_acd (id_rule TEXT(20), code_rule TEXT(20), type_rule TEXT(10), details TEXT(255),
 opers TEXT(255));
CREATE TABLE shortphone (id_type INTEGER, id_oper TEXT(20), shortnum TEXT(20), phone TEXT(50));

-- the root area and the default operator 1000 that the code falls back to
INSERT INTO area (id_area, name_area) VALUES ('10010101', 'root');
INSERT INTO oper (id_oper, passwd, name_oper, id_area, id_valid) VALUES ('1000', '1000', 'admin', '10010101', '0');

-- number to location for the local area (areaCode 025) and two others: their area codes, and a
-- mobile prefix each (m7, 7 digits: 1385100, 1391000, 1391600, stored encrypted as MobileLocator reads them)
INSERT INTO code_city (id_phonecode, id_location, name_location2, name_location3) VALUES ('025', '320100', '南京', '江苏');
INSERT INTO code_city (id_phonecode, id_location, name_location2, name_location3) VALUES ('010', '110100', '北京', '北京');
INSERT INTO code_city (id_phonecode, id_location, name_location2, name_location3) VALUES ('021', '310100', '上海', '上海');
INSERT INTO m7 (codes, id_location) VALUES ('578c8a5f30bc952974ea8ff7b456b7f2', '320100');
INSERT INTO m7 (codes, id_location) VALUES ('5686df6f70c492adaee28a139b266943', '110100');
INSERT INTO m7 (codes, id_location) VALUES ('e9eb8f91967064c161cdf5dbe2882015', '310100');
