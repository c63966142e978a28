/*
 * Runs YqfkClientImpl against YqfkStubServer on a local port and checks three things: token issue
 * and refusal, both query kinds with and without wend, and error answers. One server and one
 * client are built once in start and shared by all tests, and each test takes a fresh token
 * through token().
 */
package com.caltelio.yqfk.sdk;

import com.alibaba.fastjson.JSONObject;
import com.caltelio.yqfk.stub.YqfkStubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class YqfkClientImplTest {
    private static HttpServer server;
    private static YqfkClient client;

    @BeforeAll
    static void start() throws Exception {
        //替身服务须在 YqfkClientImpl 初始化前启动
        server = YqfkStubServer.start(0);
        // Port 0 lets the system pick a free port, so the base URL is built from the port the
        // server actually bound.
        System.setProperty("yqfk.baseUrl", "http://localhost:" + server.getAddress().getPort() + "/wj-ytj");
        client = new YqfkClientImpl();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String token() {
        return client.getClientToken("demo-client", "demo-secret");
    }

    /**
     * Requires code 0, no jcxx key, and the given xm and jkmys. This means the client must hand
     * back data as a readable JSON object and drop the jcxx field that the stub adds.
     */
    private static JSONObject check(String answer, String xm, String jkmys) {
        JSONObject result = JSONObject.parseObject(answer);
        assertEquals(0, result.getIntValue("code"));
        assertFalse(result.containsKey("jcxx"));
        assertEquals(xm, result.getJSONObject("data").getString("xm"));
        assertEquals(jkmys, result.getJSONObject("data").getString("jkmys"));
        return result;
    }

    @Test
    void getClientTokenIsRefusedForWrongSecret() {
        // A token is 32 characters, the length hutool's fastSimpleUUID gives. A wrong secret
        // yields null rather than a thrown error.
        assertEquals(32, token().length());
        assertNull(client.getClientToken("demo-client", "wrong"));
    }

    @Test
    void getClientTokenAllReturnsWholeBody() {
        JSONObject all = JSONObject.parseObject(client.getClientTokenAll("demo-client", "demo-secret"));
        assertEquals(0, all.getIntValue("code"));
        assertEquals("view", all.getJSONObject("data").getString("scope"));
        assertEquals(401, JSONObject.parseObject(client.getClientTokenAll("demo-client", "wrong")).getIntValue("code"));
    }

    @Test
    void getInfoBySfzDecryptsData() {
        check(client.getInfoBySfz(token(), "张三", "110101199001011234", "SAM01", "36.5"), "张三", "绿码");
        JSONObject result = check(client.getInfoBySfz(token(), "李四", "310104198505052345", "SAM01"), "李四", "黄码");
        assertEquals(2, result.getJSONObject("data").getJSONArray("ymjz").size());
    }

    @Test
    void getInfoByCodeNeedsNoName() {
        check(client.getInfoByCode(token(), "110101199001011234", "SAM01", "36.5"), "张三", "绿码");
        check(client.getInfoByCode(token(), "310104198505052345", "SAM01"), "李四", "黄码");
    }

    @Test
    void serviceErrorsComeBackWithoutData() {
        // A name that does not match the ID gives code 1001 with no data, and the parsed body
        // still reaches the caller.
        JSONObject wrongName = JSONObject.parseObject(client.getInfoBySfz(token(), "李四", "110101199001011234", "SAM01"));
        assertEquals(1001, wrongName.getIntValue("code"));
        assertNull(wrongName.get("data"));
        // A token the stub never issued is answered with 401 and no data.
        JSONObject wrongToken = JSONObject.parseObject(client.getInfoByCode("not-issued", "110101199001011234", "SAM01"));
        assertEquals(401, wrongToken.getIntValue("code"));
        assertNull(wrongToken.get("data"));
    }
}
