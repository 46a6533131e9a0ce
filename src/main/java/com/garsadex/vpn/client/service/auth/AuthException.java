/*
 * Declares a package-private checked exception with no added members.
 */
package com.garsadex.vpn.client.service.auth;

class AuthException extends Exception {
}
