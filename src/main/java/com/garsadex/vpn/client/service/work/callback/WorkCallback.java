package com.garsadex.vpn.client.service.work.callback;

/**回调接口，用于通知调用者执行结果
 * */
public interface WorkCallback {
	/**执行结束时回调此方法
	 * @param success 执行结果
	 * */
	public void onResult(boolean success);
	
	/**执行被停止时回调此方法
	 * */
	public void onCancel();
}
