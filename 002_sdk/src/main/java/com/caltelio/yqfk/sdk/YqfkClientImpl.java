/*
 * Calls a remote HTTP service. Two methods obtain an OAuth client-credentials token from
 * BASE_URL/oauth/token, and four query methods send an identity number with that token to
 * /rest/select_jkm endpoints. Each query adds an SDK version and a host snapshot, taken once at
 * class load, to its parameters. It SM4-encrypts them as JSON into one form field, posts through
 * the shared OkHttp client, and decrypts the reply's "result" field into a JSON object or array.
 * Callers must fetch a token first and pass it to every query as the Bearer value.
 */
package com.caltelio.yqfk.sdk;

import cn.hutool.core.codec.Base62;
import cn.hutool.system.HostInfo;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;
import cn.hutool.system.oshi.CpuInfo;
import cn.hutool.system.oshi.OshiUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.antherd.smcrypto.sm4.Sm4;
import com.antherd.smcrypto.sm4.Sm4Options;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class YqfkClientImpl implements YqfkClient {

    private static final okhttp3.OkHttpClient httpClient = HttpClientHolder.CLIENT.getClient();
    private static final String encodedKey = "NKRg2JiVPtJLz8U8sQaiSBnsbZK1EgUtkREeRKO4c0j";

    /**
     * Read once during class initialization, so the property must be set before this class is
     * first loaded; later changes have no effect.
     */
    private static final String BASE_URL = System.getProperty("yqfk.baseUrl", "https://service.example/wj-ytj");

    private static final Sm4Options sm4Options = new Sm4Options();
    /**
     * Decoded once at class load; the same key and options both encrypt requests and decrypt
     * replies, so the service must use the matching SM4 settings.
     */
    private static final String sm4Key = Base62.decodeStr(encodedKey);
    /**
     * Initialized after sm4Key in declaration order; gathered once per JVM and merged into every
     * encrypted request.
     */
    private static final Map<String, Object> systemInfo = collectSystemInfo();


    @Override
    public String getClientToken(String clientId, String clientSecret) {
        // 构建请求头
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/x-www-form-urlencoded");
        // Uses the URL-safe Base64 alphabet on bytes from the platform default charset; a null id
        // or secret becomes the text "null" through string concatenation.
        headersMap.put("Authorization", "Basic " + Base64.getUrlEncoder().encodeToString((clientId + ":" + clientSecret).getBytes()));

        okhttp3.Headers requestHeaders = okhttp3.Headers.of(headersMap);

        okhttp3.RequestBody requestBody = new okhttp3.FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("scope", "view")
                .build();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(BASE_URL + "/oauth/token")
                .headers(requestHeaders)
                .post(requestBody)
                .build();

        String result = null;

        try (okhttp3.Response response = httpClient.newCall(request).execute()) {
            // Any failure, such as a network error, a non-JSON body or a missing "data" object, is
            // printed and yields null instead of an exception.
            result = JSONObject.parseObject(response.body().string()).getJSONObject("data").getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getClientTokenAll(String clientId, String clientSecret) {
        // 构建请求头
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/x-www-form-urlencoded");
        headersMap.put("Authorization", "Basic " + Base64.getUrlEncoder().encodeToString((clientId + ":" + clientSecret).getBytes()));

        okhttp3.Headers requestHeaders = okhttp3.Headers.of(headersMap);

        okhttp3.RequestBody requestBody = new okhttp3.FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("scope", "view")
                .build();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(BASE_URL + "/oauth/token")
                .headers(requestHeaders)
                .post(requestBody)
                .build();

        String result = null;

        try (okhttp3.Response response = httpClient.newCall(request).execute()) {
            // Returns the whole raw response body rather than only the token, and null on failure.
            result = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getYmjz(String token, String zjhm) {
        Map<String, Object> params = new HashMap<>();
        params.put("zjhm", zjhm);

        // The reply's "result" must decrypt to a JSON object here; the List variants use
        // decryptArrayResult because their endpoints return arrays.
        return decryptResult(postEncrypted(token, params, "getymdata")).toJSONString();
    }

    @Override
    public String getYmjzList(String token, String zjhm) {
        Map<String, Object> params = new HashMap<>();
        params.put("zjhm", zjhm);

        return decryptArrayResult(postEncrypted(token, params, "getymdataysd")).toJSONString();
    }

    @Override
    public String getHsjc(String token, String zjhm) {
        Map<String, Object> params = new HashMap<>();
        params.put("zjhm", zjhm);

        return decryptResult(postEncrypted(token, params, "gethsdata")).toJSONString();
    }

    @Override
    public String getHsjcList(String token, String zjhm) {
        Map<String, Object> params = new HashMap<>();
        params.put("zjhm", zjhm);

        return decryptArrayResult(postEncrypted(token, params, "gethsdataysd")).toJSONString();
    }

    /**
     * Mutates the caller's params map. systemInfo is added last, so its keys override any caller
     * entries with the same names.
     */
    private String postEncrypted(String token, Map<String, Object> params, String endpoint) {
        // 构建请求头
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/x-www-form-urlencoded");
        headersMap.put("Authorization", "Bearer " + token);

        okhttp3.Headers requestHeaders = okhttp3.Headers.of(headersMap);

        params.put("sdkVer", "1.0.1");
        params.putAll(systemInfo);

        // The whole map, host details included, is serialized and encrypted, so "rq" is the only
        // form field sent.
        String rq = Sm4.encrypt(new JSONObject(params).toJSONString(), sm4Key, sm4Options);


        okhttp3.RequestBody requestBody = new okhttp3.FormBody.Builder()
                .add("rq", rq)
                .build();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(BASE_URL + "/rest/select_jkm/" + endpoint)
                .headers(requestHeaders)
                .post(requestBody)
                .build();

        String result = null;

        // The HTTP status is not checked, so an error response's body is returned as is and fails
        // later when parsed or decrypted.
        try (okhttp3.Response response = httpClient.newCall(request).execute()) {
            result = response.body().string();
        } catch (Exception e) {
            // Unlike the token methods, failures here propagate as unchecked exceptions that wrap
            // the cause.
            throw new RuntimeException(e);
        }

        return result;
    }

    private static Map<String, Object> collectSystemInfo() {
        Map<String, Object> info = new HashMap<>();
        // A throw skips the remaining entries but keeps earlier ones. For example, if the memory
        // lookup fails, only the four OS and host entries are sent.
        try {
            // 操作系统信息
            OsInfo osInfo = SystemUtil.getOsInfo();
            info.put("osName", osInfo.getName());       // 操作系统名称
            info.put("osVer", osInfo.getVersion());     // 操作系统版本
            
            // 主机信息
            HostInfo hostInfo = SystemUtil.getHostInfo();
            info.put("hostName", hostInfo.getName());           // 主机名
            info.put("hostAdd", hostInfo.getAddress());         // IP地址
            
            // 内存信息
            info.put("memoryTotal", OshiUtil.getMemory().getTotal()); // 总内存 (bytes)
            
            // CPU信息
            CpuInfo cpuInfo = OshiUtil.getCpuInfo();
            info.put("cpuModel", cpuInfo.getCpuModel());              // CPU型号
            info.put("cpuNum", cpuInfo.getCpuNum());                  // CPU核心数
        } catch (Exception e) {
            // 异常时忽略，返回已收集到的信息
        }
        return info;
    }

    private JSONObject decryptResult(String result) {
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Replaces the encrypted "result" string in place with its parsed plaintext and leaves
        // other top-level fields untouched.
        jsonObject.put("result", JSONObject.parse(Sm4.decrypt(jsonObject.getString("result"), sm4Key, sm4Options)));
        return jsonObject;
    }

    private JSONObject decryptArrayResult(String result) {
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Same as decryptResult, except the plaintext is parsed as a JSON array.
        jsonObject.put("result", JSON.parseArray(Sm4.decrypt(jsonObject.getString("result"), sm4Key, sm4Options)));
        return jsonObject;
    }

}
