/*
 * Holds the single AppState, created when this holder class is first initialized.
 */
package com.garsadex.vpn.client.service.init;

class AppStateHolder  {
    static AppState instance = new AppState();
}
