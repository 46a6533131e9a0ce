/*
 * WorkManager treats every value except NORMAL as component mode.
 */
package com.garsadex.vpn.client.service.work;

public enum ClientType {
    EMM, VDI, NORMAL
}
