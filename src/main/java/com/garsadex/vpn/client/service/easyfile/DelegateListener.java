/*
 * Callback for file operation results, keyed by operation type: success carries a body, failure an
 * error code.
 */
package com.garsadex.vpn.client.service.easyfile;

public interface DelegateListener {
	public void didSuccessWithOperationType(int operationType,Object body);
    public void didFailedWithOperationType(int operationType,int error);
}
