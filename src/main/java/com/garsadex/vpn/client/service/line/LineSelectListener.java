/*
 * Callback that receives a line selection result: an error code or the chosen URL.
 */
package com.garsadex.vpn.client.service.line;

public interface LineSelectListener {

    /**
     * select line error.
     */
    void selectLineError(int errorCode);

    /**
     * 选线成功。
     */
    void selectLineSuccess(String url);
}
