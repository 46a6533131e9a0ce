package com.garsadex.vpn.client.tablet;

public final class R {
}
