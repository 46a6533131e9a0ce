/*
 * Holds the lazily created AuthorManager singleton returned by getInstance.
 */
package com.garsadex.vpn.client.service.auth;

final class AuthorManagerHolder {

    final static AuthorManager instance = new AuthorManager();

    AuthorManagerHolder() {
    }
}
