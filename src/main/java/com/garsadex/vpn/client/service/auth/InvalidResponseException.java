/*
 * Marks a malformed auth reply; parseResponse turns it into result -2.
 */
package com.garsadex.vpn.client.service.auth;

class InvalidResponseException extends Exception {
}
