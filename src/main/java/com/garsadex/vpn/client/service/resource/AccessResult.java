/*
 * Carries the outcome of ResourceBase.checkAccess as three boolean flags. checkAccess sets every
 * flag before returning, and callers read granted and addressAllowed through the getters.
 */
package com.garsadex.vpn.client.service.resource;

public class AccessResult {
    private boolean granted;
    private boolean addressAllowed;
    private boolean portAllowed;

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setAddressAllowed(boolean addressAllowed) {
        this.addressAllowed = addressAllowed;
    }

    public boolean isAddressAllowed() {
        return addressAllowed;
    }

    public void setPortAllowed(boolean portAllowed) {
        this.portAllowed = portAllowed;
    }
}
