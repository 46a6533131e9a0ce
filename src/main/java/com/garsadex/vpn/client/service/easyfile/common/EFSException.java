/*
 * Exception whose message carries an error number as decimal text, which getError parses back.
 */
package com.garsadex.vpn.client.service.easyfile.common;

/**
 * 处理函数没有成功返回的异常，“getError” 方法可以获取具体错误信息。
 *
 */
public class EFSException extends Exception {

    private static final long serialVersionUID = 1L;

    public EFSException( String description ) {
        super( description );
    }

    /**
     * 获取错误号
     *
     * @return 错误号
     */
    public int getError(){
        // Message "101" gives 101; a null or non-numeric message throws NumberFormatException.
        return Integer.valueOf(getMessage());
    }
}
