package com.garsadex.vpn.client.service.auth;

final class NativesHolder {
    // the class static members are not initialized
    // until some class static data is referenced
    static final AuthNativesManager manager = new AuthNativesManager();
}
