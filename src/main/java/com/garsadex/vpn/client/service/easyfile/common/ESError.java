/*
 * Error value pairing a numeric code with an optional message. initWithErrorNum sets both and
 * returns the same object, so calls chain, while errorWithErrorNum does the same on a fresh
 * instance. description returns the message when it is non-empty; otherwise it maps the code to
 * its EFSConstants name and stores that name as the message.
 */
package com.garsadex.vpn.client.service.easyfile.common;

/**
 * 错误类
 */
public class ESError {
    /**
     * Custom text; null or empty makes description derive a name from mErrorNo, and description
     * then overwrites it with that name.
     */
    private String mUserInfo;//错误信息
    /**
     * Code from EFSConstants; stays 0, equal to EFS_ERR_OK, until initWithErrorNum sets it.
     */
    private int mErrorNo;//错误码

    /**
     * Leaves both fields at their defaults, so a bare instance describes as "EFS_ERR_OK".
     */
    public ESError(){

    }

    /**
     * Returns the custom message if present, else maps the code to a name. Because the name is
     * stored in mUserInfo, later calls take the first branch and skip the switch.
     */
    public String description(){
        String errInfo;
        // Both a null and a zero-length message fall through to the code mapping.
        if( mUserInfo != null && (!mUserInfo.equalsIgnoreCase("")) ){//根据mUserInfo判断是否提供了用户定制信息
            return mUserInfo;
        }
        // Each case yields its constant's own name; for example mErrorNo 101 matches
        // EFS_ERR_CONNECT and gives "EFS_ERR_CONNECT".
        switch (mErrorNo){
            case EFSConstants.EFS_ERR_OK:
                errInfo = "EFS_ERR_OK";
                break;
            case EFSConstants.EFS_ERR_PARTFAIL:
                errInfo = "EFS_ERR_PARTFAIL";
                break;
            case EFSConstants.EFS_ERR_PARAM:
                errInfo = "EFS_ERR_PARAM";
                break;
            case EFSConstants.EFS_ERR_FILEEXIST:
                errInfo = "EFS_ERR_FILEEXIST";
                break;
            case EFSConstants.EFS_ERR_RIGHT:
                errInfo = "EFS_ERR_RIGHT";
                break;
            case EFSConstants.EFS_ERR_PATHLEN:
                errInfo = "EFS_ERR_PATHLEN";
                break;
            case EFSConstants.EFS_ERR_PATH:
                errInfo = "EFS_ERR_PATH";
                break;
            case EFSConstants.EFS_ERR_SVRLOGIN:
                errInfo = "EFS_ERR_SVRLOGIN";
                break;
            case EFSConstants.EFS_ERR_FORMAT:
                errInfo = "EFS_ERR_FORMAT";
                break;
            case EFSConstants.EFS_ERR_SERVER:
                errInfo = "EFS_ERR_SERVER";
                break;
            case EFSConstants.EFS_ERR_NORC:
                errInfo = "EFS_ERR_NORC";
                break;
            case EFSConstants.EFS_ERR_NOLOGIN:
                errInfo = "EFS_ERR_NOLOGIN";
                break;
            case EFSConstants.EFS_ERR_BUSY:
                errInfo = "EFS_ERR_BUSY";
                break;
            case EFSConstants.EFS_ERR_ERRCMD:
                errInfo = "EFS_ERR_ERRCMD";
                break;
            case EFSConstants.EFS_ERR_URLCHECK:
                errInfo = "EFS_ERR_URLCHECK";
                break;
            case EFSConstants.EFS_ERR_FORBIDDEN:
                errInfo = "EFS_ERR_FORBIDDEN";
                break;
            case EFSConstants.EFS_ERR_UBCHECK:
                errInfo = "EFS_ERR_UBCHECK";
                break;
            case EFSConstants.EFS_ERR_MAXUSER:
                errInfo = "EFS_ERR_MAXUSER";
                break;
            case EFSConstants.EFS_ERR_SVRBUSY:
                errInfo = "EFS_ERR_SVRBUSY";
                break;
            case EFSConstants.EFS_ERR_ZIPLIST:
                errInfo = "EFS_ERR_ZIPLIST";
                break;
            case EFSConstants.EFS_ERR_NOSPACE:
                errInfo = "EFS_ERR_NOSPACE";
                break;
            case EFSConstants.EFS_ERR_FILENOEXIST:
                errInfo = "EFS_ERR_FILENOEXIST";
                break;
            case EFSConstants.EFS_ERR_USERPASS:
                errInfo = "EFS_ERR_USERPASS";
                break;
            case EFSConstants.EFS_ERR_SYS:
                errInfo = "EFS_ERR_SYS";
                break;
            case EFSConstants.EFS_ERR_EFSVERSION:
                errInfo = "EFS_ERR_EFSVERSION";
                break;
            case EFSConstants.EFS_ERR_OPTQDBM:
                errInfo = "EFS_ERR_OPTQDBM";
                break;
            case EFSConstants.EFS_ERR_INIT:
                errInfo = "EFS_ERR_INIT";
                break;
            case EFSConstants.EFS_ERR_CONNECT:
                errInfo = "EFS_ERR_CONNECT";
                break;
            case EFSConstants.EFS_ERR_SEND:
                errInfo = "EFS_ERR_SEND";
                break;
            case EFSConstants.EFS_ERR_RECV:
                errInfo = "EFS_ERR_RECV";
                break;
            case EFSConstants.EFS_ERR_TIMEOUT:
                errInfo = "EFS_ERR_TIMEOUT";
                break;
            case EFSConstants.EFS_ERR_GETHANDLE:
                errInfo = "EFS_ERR_GETHANDLE";
                break;
            case EFSConstants.EFS_ERR_CURL_INIT:
                errInfo = "EFS_ERR_CURL_INIT";
                break;
            case EFSConstants.EFS_ERR_ADDLIST:
                errInfo = "EFS_ERR_ADDLIST";
                break;
            case EFSConstants.EFS_ERR_CURLSETOPT:
                errInfo = "EFS_ERR_CURLSETOPT";
                break;
            case EFSConstants.EFS_ERR_CURLADDHANDLE:
                errInfo = "EFS_ERR_CURLADDHANDLE";
                break;
            case EFSConstants.EFS_ERR_LOCALPARAM:
                errInfo = "EFS_ERR_LOCALPARAM";
                break;
            case EFSConstants.EFS_ERR_MAKEPOSTDATA:
                errInfo = "EFS_ERR_MAKEPOSTDATA";
                break;
            case EFSConstants.EFS_ERR_CURLGETINFO:
                errInfo = "EFS_ERR_CURLGETINFO";
                break;
            case EFSConstants.EFS_ERR_WRITE_READ:
                errInfo = "EFS_ERR_WRITE_READ";
                break;
            case EFSConstants.EFS_ERR_SVRERR:
                errInfo = "EFS_ERR_SVRERR";
                break;
            case EFSConstants.EFS_ERR_GETJOB:
                errInfo = "EFS_ERR_GETJOB";
                break;
            case EFSConstants.EFS_ERR_OPENLOCALFILE:
                errInfo = "EFS_ERR_OPENLOCALFILE";
                break;
            case EFSConstants.EFS_ERR_GETDOWNFILEINFO:
                errInfo = "EFS_ERR_GETDOWNFILEINFO";
                break;
            case EFSConstants.EFS_ERR_SVRRETINVALID:
                errInfo = "EFS_ERR_SVRRETINVALID";
                break;
            case EFSConstants.EFS_ERR_LOCALFILEEXIST:
                errInfo = "EFS_ERR_LOCALFILEEXIST";
                break;
            case EFSConstants.EFS_ERR_FOLDER_EXCIST:
                errInfo = "EFS_ERR_FOLDER_EXCIST";
                break;
			case EFSConstants.EFS_ERR_URLENCODE:
                errInfo = "EFS_ERR_URLENCODE";
                break;
			case EFSConstants.EFS_ERR_TASKEXIST:
                errInfo = "EFS_ERR_TASKEXIST";
                break;
            // Reached for codes without a case: 26, 27, 123 to 128, and any value outside the
            // defined ranges, such as 200 or -1.
            default:
                errInfo = "EFS_ERR_UNKNOWN";
                break;

        }
        // Storing the name makes repeat calls return it directly; initWithErrorNum resets the
        // message, so a new code with a null message is mapped again.
        mUserInfo = errInfo;
        return mUserInfo;
    }

    /**
     * Ignores this object's fields and returns a new ESError set to errNum and errorMsg, leaving
     * the receiver unchanged.
     */
    public ESError errorWithErrorNum(int errNum,String errorMsg){
        return new ESError().initWithErrorNum(errNum,errorMsg);
    }

    /**
     * Overwrites both fields and returns this for chaining; a null or empty errorMsg makes
     * description use the code's name, so (3, null) describes as "EFS_ERR_FILEEXIST".
     */
    public ESError initWithErrorNum(int errNum,String errorMsg){
        mErrorNo = errNum;
        mUserInfo = errorMsg;
        return this;
    }
}
