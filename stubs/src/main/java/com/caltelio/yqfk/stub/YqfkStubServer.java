/*
 * Serves a local HTTP endpoint on the JDK HttpServer with two contexts. The token path checks a
 * Basic pair and grant_type client_credentials against the client entry in yqfk-data.json, then
 * issues a random token that is kept in memory until the process stops. The query path requires
 * one of those tokens as Bearer and SM4-decrypts the rq form field. It then finds the person by
 * zjhm and, depending on the path suffix, returns that person's SM4-encrypted records.
 */
package com.caltelio.yqfk.stub;

import cn.hutool.core.codec.Base62;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.net.URLDecoder;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.antherd.smcrypto.sm4.Sm4;
import com.antherd.smcrypto.sm4.Sm4Options;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程服务的替身（stand-in），只在本机运行示例和测试时使用，数据来自 yqfk-data.json
 */
public class YqfkStubServer {
    private static final String encodedKey = "NKRg2JiVPtJLz8U8sQaiSBnsbZK1EgUtkREeRKO4c0j";
    private static final Sm4Options sm4Options = new Sm4Options();
    private static final String sm4Key = Base62.decodeStr(encodedKey);
    private static final JSONObject data = JSON.parseObject(ResourceUtil.readUtf8Str("yqfk-data.json"));
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("yqfk.stub.port", 8080));
        System.out.println("替身服务已启动: http://localhost:" + server.getAddress().getPort() + "/wj-ytj");
    }

    /**
     * 在给定端口启动，端口为0时任选空闲端口
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/wj-ytj/oauth/token", YqfkStubServer::token);
        server.createContext("/wj-ytj/rest/select_jkm/", YqfkStubServer::query);
        server.start();
        return server;
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String pair = auth.startsWith("Basic ") ? new String(Base64.getUrlDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
        JSONObject client = data.getJSONObject("client");
        if (!pair.equals(client.getString("clientId") + ":" + client.getString("clientSecret")) || !"client_credentials".equals(form.get("grant_type"))) {
            reply(exchange, 401, message(401, "客户端认证失败"));
            return;
        }
        String accessToken = IdUtil.fastSimpleUUID();
        tokens.add(accessToken);
        JSONObject tokenData = new JSONObject();
        tokenData.put("access_token", accessToken);
        tokenData.put("token_type", "bearer");
        tokenData.put("scope", form.get("scope"));
        reply(exchange, 200, message(0, "成功").fluentPut("data", tokenData));
    }

    private static void query(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/wj-ytj/rest/select_jkm/".length());
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(exchange, 401, message(401, "令牌无效"));
            return;
        }
        JSONObject rq = JSON.parseObject(Sm4.decrypt(readForm(exchange).get("rq"), sm4Key, sm4Options));
        JSONObject person = null;
        for (JSONObject p : data.getJSONArray("people").toJavaList(JSONObject.class)) {
            if (p.getString("zjhm").equals(rq.getString("zjhm"))) {
                person = p;
            }
        }
        //身份证认证时姓名须一致
        boolean bySfz = "getytjdata".equals(endpoint) && "1".equals(rq.getString("rzhfs"));
        if (person == null || bySfz && !person.getString("xm").equals(rq.getString("xm"))) {
            reply(exchange, 200, message(1001, "查无此人或姓名不符"));
            return;
        }
        JSONObject answer = message(0, "成功");
        switch (endpoint) {
            case "getytjdata":
                JSONObject jcxx = new JSONObject();
                jcxx.put("samid", rq.getString("samid"));
                jcxx.put("wend", rq.getString("wend"));
                jcxx.put("sdkVer", rq.getString("sdkVer"));
                jcxx.put("time", new Date());
                answer.put("data", encrypt(person));
                answer.put("jcxx", jcxx);
                break;
            case "getymdata":
                answer.put("result", encrypt(latest(person.getJSONArray("ymjz"), "jzrq")));
                break;
            case "getymdataysd":
                answer.put("result", encrypt(person.getJSONArray("ymjz")));
                break;
            case "gethsdata":
                answer.put("result", encrypt(latest(person.getJSONArray("hsjc"), "cysj")));
                break;
            case "gethsdataysd":
                answer.put("result", encrypt(person.getJSONArray("hsjc")));
                break;
            default:
                answer = message(404, "接口不存在");
        }
        reply(exchange, 200, answer);
    }

    // 按日期取最近的一条
    private static JSONObject latest(JSONArray list, String dateKey) {
        JSONObject latest = null;
        for (JSONObject record : list.toJavaList(JSONObject.class)) {
            if (latest == null || record.getString(dateKey).compareTo(latest.getString(dateKey)) > 0) {
                latest = record;
            }
        }
        return latest;
    }

    private static String encrypt(Object value) {
        return Sm4.encrypt(JSON.toJSONString(value), sm4Key, sm4Options);
    }

    private static JSONObject message(int code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    private static Map<String, String> readForm(HttpExchange exchange) {
        Map<String, String> form = new HashMap<>();
        for (String field : IoUtil.readUtf8(exchange.getRequestBody()).split("&")) {
            String[] kv = field.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
