/*
 * Two-valued flag for TaskController.changeType, which starts at NONE.
 */
package com.garsadex.vpn.client.service.work;

public enum ChangeType {
    NONE, CHANGED
}
