/*
 * Keeps one OkHttpClient in a single-constant enum for shared use.
 */
package com.caltelio.yqfk.sdk;

// 共享的http客户端
public enum HttpClientHolder {
    CLIENT;

    private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

    public okhttp3.OkHttpClient getClient() {
        return client;
    }
}
