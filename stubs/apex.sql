-- Stand-in for the APEX views the generator and the stand-in exporter read; APEX is a server
-- product these machines lack.
-- Load it in the shell with: RUNSCRIPT FROM 'stubs/apex.sql'
CREATE TABLE APEX_RELEASE (VERSION_NO VARCHAR2(30));
CREATE TABLE APEX_APPLICATIONS (APPLICATION_ID NUMBER(10) PRIMARY KEY, APPLICATION_NAME VARCHAR2(255),
    WORKSPACE VARCHAR2(255));
