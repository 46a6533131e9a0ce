/*
 * Outcome of ResourceBase.open implementations: either success or failure.
 */
package com.garsadex.vpn.client.service.resource;

public enum OpenResult {
    success,
    failure
}
