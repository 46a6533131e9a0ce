/*
 * Checked exception type with no members of its own, so callers must catch or declare it.
 */
package com.garsadex.vpn.client.service.auth;

public class AuthFailedException extends Exception
{
}
