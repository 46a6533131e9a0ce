/*
 * Pairs a random value with a timestamp. setResult also marks the pair as updated, so
 * AuthorManager.checkAuthorResult compares it only once.
 */
package com.garsadex.vpn.client.service.auth;

class AuthorCheckResult {
    int random;
    int timeStamp;
    boolean updated = false;

    public AuthorCheckResult() {
    }

    public AuthorCheckResult(int random, int timeStamp) {
        this.random = random;
        this.timeStamp = timeStamp;
    }

    public void setResult(int random, int timeStamp) {
        this.random = random;
        this.timeStamp = timeStamp;
        this.updated = true;
    }
}
