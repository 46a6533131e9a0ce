/*
 * Shared integer codes and string keys for the file service: message ids, stored value keys, task
 * status, type and priority values, job kinds, storage permission bits, log levels and error
 * numbers. Error numbers are built from base values, with server codes counting up from 0 and
 * local codes from 100; a 200 base is declared for custom codes. ESError.description turns most
 * error numbers back into their constant names.
 */
package com.garsadex.vpn.client.service.easyfile.common;

/**
 * Holds no state: every member is a public static final constant, read as EFSConstants.NAME.
 */
public class EFSConstants {
    
    /**
     * Message ids take the distinct values 1 to 3, so one switch can tell them apart.
     */
    public static final int MSG_TRANS_UPDATE_PROGRESS = 0x01; ///< 更新传输进度通知
    public static final int MSG_TRANS_START_TASK = 0x02; ///< 开始传输通知
    public static final int MSG_TRANS_UPDATE_TRANSFER = 0x03; ///< 更新添加传输通知
    

    /**
     * Distinct key strings for storing and reading values by name; writer and reader must use the
     * same constant.
     */
    public static final String FM_FILE_CLASS_NAME = "fileClassName";
    public static final String FM_LAST_FILEPATH = "lastFilePath";
    public static final String FM_STORAGE_ID = "storageId";
    public static final String FM_IS_LOCAL_DIR = "isLocalDir";
	//等待中
	public static final int TaskStatus_Pendding = 0;
	//下载中
	public static final int TaskStatus_Transfering = 1;
	//暂停
	public static final int TaskStatus_Pause = 2;
	//下载完成
	public static final int TaskStatus_Completed = 3;
	//下载失败
	public static final int TaskStatus_Failed = 4;

	//下载
	public static final int TaskType_Download = 0;
	//下载完成
	public static final int TaskType_Completed = 2;
	//上传
	public static final int TaskType_Upload = 1;
	//最高
	public static final int TaskPriority_Hight = 2;
	//中等
	public static final int TaskPriority_Middle = 1;
	//正常
	public static final int TaskPriority_Normal = 0;
    /**
     * These reuse 0 and 1, the same numbers as task types and job codes, so the families cannot be
     * told apart by value alone.
     */
    public static final int GET_FILE_LIST       = 0;			    ///< 获取文件列表
    public static final int GET_FILE_TREE       = 1;			    ///< 获取文件树

    /**
     * Job codes differ from task types: JOB_UPLOAD is 1 and JOB_DOWNLOAD is 2, while
     * TaskType_Upload is 1 and TaskType_Download is 0, so the two schemes must not be mixed.
     */
    public static final int JOB_COMMON           = 0;				///< 普通作业
    public static final int JOB_UPLOAD           = 1;			    ///< 上传作业
    public static final int JOB_DOWNLOAD         = 2;			    ///< 下载作业
    public static final int JOB_MOVE             = 3;			    ///< 移动作业
    public static final int JOB_COPY             = 4;			    ///< 复制作业
    public static final int JOB_FIND             = 5;			    ///< 搜索作业

    /**
     * Single-bit flags (1, 2, 4) that combine with |; for example 6 allows download and upload,
     * tested with (flags & STORAGE_UPLOAD) != 0.
     */
    public static final int  STORAGE_REVISE     = 1 << 0;           ///< 已加修订版本
    public static final int  STORAGE_DOWNLOAD   = 1 << 1;           ///< 可下载
    public static final int  STORAGE_UPLOAD     = 1 << 2;           ///< 可上传


    /**
     * Levels 0 to 4 run from errors toward more detail; EFS_LOG_MAX is 5, one past the last level,
     * usable as a count or bound.
     */
    public static final int EFS_LOG_ERROR        = 0;			    ///< 错误
    public static final int EFS_LOG_WARN         = 1;			    ///< 警告
    public static final int EFS_LOG_INFO         = 2;			    ///< 信息
    public static final int EFS_LOG_DBG          = 3;			    ///< 调试
    public static final int EFS_LOG_UNKNOWN      = 4;			    ///< 未知
    public static final int EFS_LOG_MAX          = 5;			    ///< 最大

    /**
     * Server codes span 1 to 27 above base 0, local codes 100 to 128 above base 100; base 0 is
     * also EFS_ERR_OK.
     */
    public static final int EFS_ERRTYPE_LOCAL  = 100;            ///< 本地错误
    public static final int EFS_ERRTYPE_SERVER = 0;              ///< 服务器错误
    public static final int EFS_ERRTYPE_CUSTOM = 200;            ///< 自定义错误

    public static final int EFS_ERR_OK          = 0;             ///< 没有错误
    /**
     * Each server code is base plus offset, so EFS_ERR_PARTFAIL is 1 and EFS_ERR_UPEMPTY is 27.
     */
    public static final int EFS_ERR_PARTFAIL    = EFS_ERRTYPE_SERVER + 1;///< 部分失败
    public static final int EFS_ERR_PARAM       = EFS_ERRTYPE_SERVER + 2;///< 参数不正确
    public static final int EFS_ERR_FILEEXIST   = EFS_ERRTYPE_SERVER + 3;///< 文件已存在
    public static final int EFS_ERR_RIGHT       = EFS_ERRTYPE_SERVER + 4;///< 没有权限
    public static final int EFS_ERR_PATHLEN     = EFS_ERRTYPE_SERVER + 5;///< 路径名称太长, 不支持
    public static final int EFS_ERR_PATH        = EFS_ERRTYPE_SERVER + 6;///< 错误的路径
    public static final int EFS_ERR_SVRLOGIN    = EFS_ERRTYPE_SERVER + 7;///< 登录错误
    /**
     * EFS_ERR_FORMAT (8) and EFS_ERR_SERVER (9) share a description but are distinct numbers.
     */
    public static final int EFS_ERR_FORMAT      = EFS_ERRTYPE_SERVER + 8;///< 服务器处理模块出错
    public static final int EFS_ERR_SERVER      = EFS_ERRTYPE_SERVER + 9;///< 服务器处理模块出错
    public static final int EFS_ERR_NORC        = EFS_ERRTYPE_SERVER + 10;///< 服务器没有音视频录制集成
    public static final int EFS_ERR_NOLOGIN     = EFS_ERRTYPE_SERVER + 11;///< 没有登录
    public static final int EFS_ERR_BUSY        = EFS_ERRTYPE_SERVER + 12;///< 你有其它的作业在运行, 请稍后在试
    public static final int EFS_ERR_ERRCMD      = EFS_ERRTYPE_SERVER + 13;///< 错误的命令
    public static final int EFS_ERR_URLCHECK    = EFS_ERRTYPE_SERVER + 14;///< 请与服务器联系检查该服务器是否允许您访问
    public static final int EFS_ERR_FORBIDDEN   = EFS_ERRTYPE_SERVER + 15;///< 请与服务器联系检查该服务器是否禁止您访问
    public static final int EFS_ERR_UBCHECK     = EFS_ERRTYPE_SERVER + 16;///< 用户受保护或权限不够
    public static final int EFS_ERR_MAXUSER     = EFS_ERRTYPE_SERVER + 17;///< 服务器用户太多, 目前不可同时工作数目已经满
    public static final int EFS_ERR_SVRBUSY     = EFS_ERRTYPE_SERVER + 18;///< 服务器繁忙
    public static final int EFS_ERR_ZIPLIST     = EFS_ERRTYPE_SERVER + 19;///< 文件列表压缩出错
    public static final int EFS_ERR_NOSPACE     = EFS_ERRTYPE_SERVER + 20;///< 磁盘不够
    public static final int EFS_ERR_FILENOEXIST = EFS_ERRTYPE_SERVER + 21;///< 处理失败, 请检查文件是否存在
    public static final int EFS_ERR_USERPASS    = EFS_ERRTYPE_SERVER + 22;///< 用户名或者密码错误
    public static final int EFS_ERR_SYS         = EFS_ERRTYPE_SERVER + 23;///< 服务器未知错误
    public static final int EFS_ERR_EFSVERSION  = EFS_ERRTYPE_SERVER + 24;///< 版本不匹配
    public static final int EFS_ERR_OPTQDBM     = EFS_ERRTYPE_SERVER + 25;///< 服务器数据库操作失败，请稍后再试
    /**
     * Codes 26 and 27 have no case in ESError.description, which reports them as EFS_ERR_UNKNOWN.
     */
    public static final int EFS_ERR_SVRCANCEL   = EFS_ERRTYPE_SERVER + 26;///< 取消作业
    public static final int EFS_ERR_UPEMPTY     = EFS_ERRTYPE_SERVER + 27;///< 上传的文件名为空或者为超过5个或者是.或..

    /**
     * Local codes are 100 plus offset: EFS_ERR_INIT is 100, EFS_ERR_CONNECT 101, up to
     * EFS_ERR_UNKNOWN at 128.
     */
    public static final int EFS_ERR_INIT        = EFS_ERRTYPE_LOCAL + 0;///< 初始化失败
    public static final int EFS_ERR_CONNECT     = EFS_ERRTYPE_LOCAL + 1;///< 连接失败
    public static final int EFS_ERR_SEND        = EFS_ERRTYPE_LOCAL + 2;///< 发送失败
    public static final int EFS_ERR_RECV        = EFS_ERRTYPE_LOCAL + 3;///< 接收失败
    public static final int EFS_ERR_TIMEOUT     = EFS_ERRTYPE_LOCAL + 4;///< 接收超时
    public static final int EFS_ERR_GETHANDLE   = EFS_ERRTYPE_LOCAL + 5;///< 获取连接句柄
    public static final int EFS_ERR_CURL_INIT   = EFS_ERRTYPE_LOCAL + 6;///< curl初始化错误
    public static final int EFS_ERR_ADDLIST     = EFS_ERRTYPE_LOCAL + 7;///< 加到任务列表出错
    public static final int EFS_ERR_CURLSETOPT  = EFS_ERRTYPE_LOCAL + 8;///< curl设置选项错误
    public static final int EFS_ERR_CURLADDHANDLE = EFS_ERRTYPE_LOCAL + 9;///< curl加入任务管理错误
    public static final int EFS_ERR_LOCALPARAM  = EFS_ERRTYPE_LOCAL + 10;///< 参数不正确
    public static final int EFS_ERR_MAKEPOSTDATA    =    EFS_ERRTYPE_LOCAL + 11;///< 处理失败, 生成传给服务器的命令数据包失败
    public static final int EFS_ERR_CURLGETINFO     =    EFS_ERRTYPE_LOCAL + 12;///< 获取curl结果失败
    public static final int EFS_ERR_WRITE_READ      =    EFS_ERRTYPE_LOCAL + 13;///< 文件读写问题
    public static final int EFS_ERR_SVRERR      =    EFS_ERRTYPE_LOCAL + 14;///< 任务在服务器端处理失败
    public static final int EFS_ERR_GETJOB      =    EFS_ERRTYPE_LOCAL + 15;///< 获取任务失败
    public static final int EFS_ERR_OPENLOCALFILE =    EFS_ERRTYPE_LOCAL + 16;///< 打开文件失败
    public static final int EFS_ERR_GETDOWNFILEINFO =    EFS_ERRTYPE_LOCAL + 17;///< 获取下载文件信息失败
    public static final int EFS_ERR_SVRRETINVALID   =    EFS_ERRTYPE_LOCAL + 18;///< 服务器返回的数据无效
    public static final int EFS_ERR_LOCALFILEEXIST  =    EFS_ERRTYPE_LOCAL + 19;///< 本地文件已经存在
    public static final int EFS_ERR_FOLDER_EXCIST   =    EFS_ERRTYPE_LOCAL + 20;///< 创建文件夹的时候，文件夹已经存在
    public static final int EFS_ERR_URLENCODE       =    EFS_ERRTYPE_LOCAL + 21;///< url 编码失败
    /**
     * At 122, the last local code with its own case in ESError.description.
     */
    public static final int EFS_ERR_TASKEXIST      =    EFS_ERRTYPE_LOCAL + 22;///< 任务已经在传输列表中

    /**
     * Codes 123 to 128 reach the default branch of ESError.description and describe as
     * EFS_ERR_UNKNOWN.
     */
    public static final int EFS_ERR_ALLOCMEM     =    EFS_ERRTYPE_LOCAL + 23;///< 分配内存错误
    public static final int EFS_ERR_CANCEL      =    EFS_ERRTYPE_LOCAL + 24;///< 操作被取消
    public static final int EFS_ERR_EMPTYFOLDERNAME =    EFS_ERRTYPE_LOCAL + 25;///< 文件夹名称不能为空
    public static final int EFS_ERR_EMPTYFILE  =    EFS_ERRTYPE_LOCAL + 26;///< 文件为空
    public static final int EFS_ERR_SELECTERR  =    EFS_ERRTYPE_LOCAL + 27;///< 请勿同时选文件和文件夹
    public static final int EFS_ERR_UNKNOWN  =    EFS_ERRTYPE_LOCAL + 28;///< 未知的错误


}
