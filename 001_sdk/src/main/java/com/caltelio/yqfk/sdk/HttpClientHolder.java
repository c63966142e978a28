/*
 * Holds one OkHttpClient in a single-constant enum so every caller shares it.
 */
package com.caltelio.yqfk.sdk;

import okhttp3.OkHttpClient;

/**
 * 共享的http客户端
 */
public enum HttpClientHolder {
    CLIENT;

    private final OkHttpClient client = new OkHttpClient();

    public OkHttpClient getClient() {
        return client;
    }
}
