/*
 * Holds the database file name, the schema version and, for each table, its column names and SQL
 * text. Most statements are templates whose %s slots take values by text substitution, as with
 * String.format: quoted slots become SQL string literals, while bare slots are pasted in as raw
 * SQL. Arguments must follow each template's slot order. Every CREATETABLE uses IF NOT EXISTS, so
 * running it when the table already exists does nothing.
 */
package com.zenlevex.otp.data;

/**
 * Fields of an interface are implicitly public, static and final, so every constant here is public
 * whatever modifiers are written.
 */
public interface DB {
    static final String DATABASE_NAME = "otpmobile.db";
    static final int DB_VERSION=3 ;
    public static final String DB_PATH="upgrade";
    static interface TABLES{
        static interface OTPUSER{
            static final String OTPUSER="otpuser";
            static interface SQL{
                /**
                 * Each row links a user name to a token name; id is filled by autoincrement and
                 * left out of INSERT.
                 */
                static final String CREATETABLE="CREATE TABLE IF NOT EXISTS otpuser(id integer primary key autoincrement,userName varchar(128),tokenName varchar(128))";
                static final String INSERT="insert into otpuser(userName,tokenName) values('%s','%s')";
                /**
                 * Removes only the row where both user name and token name match, whereas
                 * DELETEUSER removes every row of that user.
                 */
                static final String DELETE="delete from otpuser where userName = '%s' and tokenName = '%s'";
                static final String DELETEUSER="delete from otpuser where userName = '%s' ";
                /**
                 * Unlike DELETE and DELETEUSER, this slot takes a whole WHERE condition, not a
                 * value.
                 */
                static final String DELETE_USER="delete from otpuser where %s";
            }
            /**
             * These names must match the columns declared in CREATETABLE.
             */
            static interface FIELD{
                static final String ID="id";
                static final String USERNAME="userName";
                static final String TOKENNAME="tokenName";
            }
        }
        static interface OTPTOKEN{
            static final String TABLENAME="otptoken";
            static interface SQL{
                static final String CREATETABLE="CREATE TABLE IF NOT EXISTS otptoken(id integer primary key autoincrement,token varchar(64),pubkey varchar(128),type int,otpLen int,aigID int,authnum int,validdate int,intervaltime int,begintime int,tknname varchar(128),crsuite varchar(64),signsuite varchar(64),cvssuite varchar(64),actCode varchar(256),actPwd varchar(64),status int)";
                /**
                 * Sixteen slots in column order: type through begintime are bare numbers, while
                 * status is quoted even though its column is int.
                 */
                static final String INSERT="insert into otptoken(token,pubkey,type,otpLen,aigID,authnum,validdate,intervaltime,begintime,tknname,crsuite,signsuite,cvssuite,actCode,actPwd,status) values('%s','%s', %s, %s, %s, %s, %s, %s, %s,'%s','%s','%s','%s','%s','%s','%s')";
                static final String DELETE_TKN="delete from otptoken where token='%s'";
                /**
                 * As with DELETE_USER in OTPUSER, the slot is a whole WHERE condition.
                 */
                static final String DELETE_TOKEN="delete from otptoken where %s";
                /**
                 * Thirteen slots: the first sets the new token value and the last picks the row by
                 * its current token, so one call can rename a token; type, actCode, actPwd and
                 * status are not touched.
                 */
                static final String UPDATE="update otptoken set token='%s',pubkey='%s',otpLen=%s,aigID=%s,authnum=%s,validdate=%s,intervaltime=%s,begintime=%s,tknname='%s',crsuite='%s',signsuite='%s',cvssuite='%s' where token='%s'";
                /**
                 * Same statement as UPDATE_TOKEN_NAME, with the new name first and the token
                 * second.
                 */
                final static String SAVETKNNAME="update otptoken set tknname='%s' where token='%s'";
                final static String UPDATE_AUTHNUM="update otptoken set authnum=%s where token='%s'";
                final static String UPDATE_TOKEN_NAME="update otptoken set tknname='%s' where token='%s'";
                final static String UPDATE_TKN_PUBKEY="update otptoken set pubkey='%s' where token='%s'";
            }
            static interface FIELD{
                static final String ID="id";
                static final String TOKEN="token";
                static final String PUBKEY="pubkey";
                static final String TYPE="type";
                static final String OTPLEN="otpLen";
                static final String AIGID="aigID";
                static final String AUTHNUM="authnum";
                static final String VALIDDATE="validdate";
                static final String INTERVALTIME="intervaltime";
                static final String BEGINTIME="begintime";
                static final String TKNNAME="tknname";
                static final String CRSUITE="crsuite";
                static final String SIGNSUITE="signsuite";
                static final String CVSSUITE="cvssuite";
                static final String ACTCODE="actCode";
                static final String ACTPWD="actPwd";
                static final String STATUS="status";
            }
        }
        static interface OTPSAFE{
            static final String TABLENAME="otpsafe";
            static interface SQL{
                static final String CREATETABLE="CREATE TABLE IF NOT EXISTS otpsafe(id integer primary key autoincrement,safetype int,safepwd varchar(64),question varchar(128),answer varchar(128),checksumkey varchar(128))";
                /**
                 * Five quoted slots, including safetype, whose column is int.
                 */
                static final String INSERT="insert into otpsafe(safetype,safepwd,question,answer,checksumkey) values('%s','%s','%s','%s','%s')";
                static final String SET_SAFE_QUES="update otpsafe set question='%s',answer='%s' where id=%s";
                static final String UPDATE_SAFE="update otpsafe set safetype='%s',safepwd='%s',question='%s',answer='%s',checksumkey='%s' where id=%s";
                static final String UPDATE_SAFE_PWD="update otpsafe set safepwd='%s' where id=%s";
                /**
                 * WHERE 1=1 matches every row, so this empties the table.
                 */
                final static String DELETEALL="delete from otpsafe where 1=1";
            }
            static interface FIELD{
                static final String ID="id";
                static final String SAFETYPE="safetype";
                static final String SAFEPWD="safepwd";
                static final String QUESTION="question";
                static final String ANSWER="answer";
                static final String CHECKSUMKEY="checksumkey";

            }
        }
        static interface OTPCONFIG{
            static final String TABLENAME="otpconfig";
            static interface SQL{
                /**
                 * Twenty columns, and INSERT supplies all of them but id.
                 */
                static final String CREATETABLE="CREATE TABLE IF NOT EXISTS otpconfig(id integer primary key autoincrement,version varchar(16),copyRight varchar(256),udid varchar(128),gmtDrift int,succSyncTime int,initpin varchar(128), isroot int,autocalibration int,iswificalibration int, passwordRetry int,passwordCurrentRetry int,passwordLockTime int,passwordLockLife int,passwordLockTimes int,lockCustom int,answerRetry int,answerCurrentRetry int, answerLockTime int, checkpwdtime int)";
 	           	static final String INSERT="insert into otpconfig(version,copyRight,udid,gmtDrift,succSyncTime,initpin,isroot,autocalibration,iswificalibration,passwordRetry,passwordCurrentRetry,passwordLockTime,passwordLockLife,passwordLockTimes,lockCustom,answerRetry,answerCurrentRetry,answerLockTime,checkpwdtime) values('%s','%s','%s', %s, %s,'%s', %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)";
                static final String UPDATE_GMTDRIFT="update otpconfig set gmtDrift=%s where id=%s";
                /**
                 * The only statement with ? placeholders, so its values must be bound as
                 * parameters rather than formatted in; udid comes before id.
                 */
                static final String UPDATE_UDID="update otpconfig set udid=? where id=?";
                static final String UPDATE_INIT_PIN="update otpconfig set initpin='%s' where id=%s";
                /**
                 * The slot order is passwordCurrentRetry, passwordRetry, lockCustom,
                 * passwordLockTime, passwordLockTimes, passwordLockLife, then the row id.
                 */
                static final String UPDATE_CONFIG="update otpconfig set passwordCurrentRetry=%s, passwordRetry=%s,lockCustom=%s, passwordLockTime=%s, passwordLockTimes=%s, passwordLockLife=%s where id=%s";
                /**
                 * Like UPDATE_CONFIG but without passwordRetry and lockCustom: four values, then
                 * id.
                 */
                static final String UPDATE_PWD_FLAG="update otpconfig set passwordCurrentRetry=%s, passwordLockTime=%s, passwordLockTimes=%s, passwordLockLife=%s where id=%s";
                /**
                 * Two values, then id; answerRetry itself is not changed.
                 */
                static final  String UPDATE_ANSWER_CONF="update otpconfig set answerCurrentRetry=%s, answerLockTime=%s where id=%s";
                static final  String UPDATE_IS_ROOT_FLAG="update otpconfig set isroot=%s where id=%s";
                /**
                 * The slot order differs from UPDATE_CONFIG: lockCustom, passwordLockLife,
                 * passwordRetry, passwordCurrentRetry, then id.
                 */
                static final String UPDATE_IS_CUSTOM_SET="update otpconfig set lockCustom=%s, passwordLockLife=%s, passwordRetry=%s, passwordCurrentRetry=%s where id=%s";
                static final String UPDATE_AUTO_SET="update otpconfig set autocalibration=%s where id=%s";
                static final String UPDATE_IS_WIFI_SET="update otpconfig set iswificalibration=%s where id=%s";
                static final  String UPDATE_CHECK_PWD_TIME="update otpconfig set checkpwdtime=%s where id=%s";

            }
            static interface FIELD{
                static final String ID="id";
                static final String VERSION="version";
                static final String COPYRIGHT="copyRight";
                static final String UDID="udid";
                static final String GMTDRIFT="gmtDrift";
                static final String SUCCSYNCTIME="succSyncTime";
                static final String INITPIN="initpin";
                static final  String ISROOT="isroot";
                static final String AUTOCALIBRATION="autocalibration";
                static final String ISWIFICALIBRATION="iswificalibration";
                static final String PASSWORDRETRY="passwordRetry";
                static final String PASSWORDCURRENTRETRY="passwordCurrentRetry";
                static final String PASSWORDLOCKTIME="passwordLockTime";
                static final String PASSWORDLOCKLIFE="passwordLockLife";
                static final String PASSWORDLOCKTIMES="passwordLockTimes";
                static final String LOCKCUSTOM="lockCustom";
                static final String ANSWERRETRY="answerRetry";
                static final String ANSWERCURRENTRETRY="answerCurrentRetry";
                static final String ANSWERLOCKTIME="answerLockTime";
                static final String CHECKPWDTIME="checkpwdtime";

            }
        }
    }
}
