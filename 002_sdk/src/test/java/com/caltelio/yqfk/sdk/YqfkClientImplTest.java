/*
 * Runs YqfkClientImpl against YqfkStubServer on a free local port and checks token handling, the
 * four record queries and the error answers. One server and one client are set up once before all
 * tests, and each test gets a new token through token(). result() requires code 0 before a test
 * reads the result field.
 */
package com.caltelio.yqfk.sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caltelio.yqfk.stub.YqfkStubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class YqfkClientImplTest {
    /**
     * ID used by most tests; the expected dates, counts and results below depend on this person's
     * records in yqfk-data.json.
     */
    private static final String ZJHM = "310104198505052345";
    private static HttpServer server;
    private static YqfkClient client;

    @BeforeAll
    static void start() throws Exception {
        // 替身服务须在 YqfkClientImpl 初始化前启动
        server = YqfkStubServer.start(0);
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
     * Parses the answer and fails the test unless code is 0, so callers can go straight to result.
     */
    private static JSONObject result(String answer) {
        JSONObject result = JSONObject.parseObject(answer);
        assertEquals(0, result.getIntValue("code"));
        return result;
    }

    @Test
    void getClientTokenIsRefusedForWrongSecret() {
        assertEquals(32, token().length());
        assertNull(client.getClientToken("demo-client", "wrong"));
    }

    @Test
    void getClientTokenAllReturnsWholeBody() {
        JSONObject all = result(client.getClientTokenAll("demo-client", "demo-secret"));
        assertEquals("view", all.getJSONObject("data").getString("scope"));
        assertEquals(401, JSONObject.parseObject(client.getClientTokenAll("demo-client", "wrong")).getIntValue("code"));
    }

    @Test
    void getYmjzReturnsLatestVaccination() {
        // The client must return result as a JSON object rather than ciphertext. The stub picks
        // the record with the greatest jzrq string, here 2021-07-25 with jzzc 2.
        JSONObject ymjz = result(client.getYmjz(token(), ZJHM)).getJSONObject("result");
        assertEquals("2021-07-25", ymjz.getString("jzrq"));
        assertEquals(2, ymjz.getIntValue("jzzc"));
    }

    @Test
    void getYmjzListReturnsAllVaccinations() {
        // The stub encrypts the stored array as is, so index 0 is the first record in the data
        // file, not necessarily the newest.
        JSONArray list = result(client.getYmjzList(token(), "110101199001011234")).getJSONArray("result");
        assertEquals(3, list.size());
        assertEquals("2021-04-02", list.getJSONObject(0).getString("jzrq"));
    }

    @Test
    void getHsjcReturnsLatestTest() {
        JSONObject hsjc = result(client.getHsjc(token(), ZJHM)).getJSONObject("result");
        // The stub compares cysj as plain strings, which orders correctly only because every value
        // uses the same yyyy-MM-dd HH:mm:ss form.
        assertEquals("2022-04-11 15:00:00", hsjc.getString("cysj"));
        assertEquals("阴性", hsjc.getString("jcjg"));
    }

    @Test
    void getHsjcListReturnsAllTests() {
        // The full list keeps the 阳性 entry at index 1 even though the latest test is 阴性, so
        // nothing is filtered out.
        JSONArray list = result(client.getHsjcList(token(), ZJHM)).getJSONArray("result");
        assertEquals(3, list.size());
        assertEquals("阳性", list.getJSONObject(1).getString("jcjg"));
    }

    @Test
    void serviceErrorsComeBackWithoutResult() {
        // An ID absent from the data gives code 1001, and the answer has no result key.
        JSONObject unknown = JSONObject.parseObject(client.getYmjz(token(), "000000000000000000"));
        assertEquals(1001, unknown.getIntValue("code"));
        assertNull(unknown.get("result"));
        // The stub rejects a token it never issued with 401 before reading the form, so no result
        // is present.
        JSONObject wrongToken = JSONObject.parseObject(client.getHsjcList("not-issued", ZJHM));
        assertEquals(401, wrongToken.getIntValue("code"));
        assertNull(wrongToken.get("result"));
    }
}
