/*
 * Checked exception with no members, so only the implicit no-argument constructor exists.
 */
package com.garsadex.vpn.client.service.auth;

public class AuthTimeoutException extends Exception
{
}
