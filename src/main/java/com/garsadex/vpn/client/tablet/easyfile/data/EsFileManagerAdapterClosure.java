package com.garsadex.vpn.client.tablet.easyfile.data;

/**
 * Empty package-private class with no fields, methods or behavior.
 */
class EsFileManagerAdapterClosure {}
