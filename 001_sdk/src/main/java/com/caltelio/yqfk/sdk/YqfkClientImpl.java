/*
 * Queries a remote service for a person's record, either by ID card plus name or by code, after
 * getting an OAuth client-credentials token. The token methods post a Basic-authenticated form to
 * the token endpoint. Each query method builds a parameter map and hands it to postEncrypted,
 * which adds the SDK version and the host details gathered once at class load, SM4-encrypts the
 * whole map as JSON and posts it. decryptResponse then turns the reply's encrypted "data" back
 * into JSON. Callers must fetch an access token first and pass it to every query.
 */
package com.caltelio.yqfk.sdk;

import cn.hutool.core.codec.Base62;
import cn.hutool.system.HostInfo;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;
import cn.hutool.system.oshi.CpuInfo;
import cn.hutool.system.oshi.OshiUtil;

import com.alibaba.fastjson.JSONObject;
import com.antherd.smcrypto.sm4.Sm4;
import com.antherd.smcrypto.sm4.Sm4Options;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class YqfkClientImpl implements YqfkClient {
    /**
     * One OkHttp client, taken from the holder, is shared by all instances and calls.
     */
    private static final OkHttpClient httpClient = HttpClientHolder.CLIENT.getClient();
    private static final String encodedKey = "NKRg2JiVPtJLz8U8sQaiSBnsbZK1EgUtkREeRKO4c0j";

    /**
     * 接口基础地址
     */
    private static final String BASE_URL = System.getProperty("yqfk.baseUrl", "http://api.service.example/wj-ytj");
    /**
     * Default SM4 options, shared so that encryption and decryption use the same settings.
     */
    private static final Sm4Options sm4Options = new Sm4Options();
    /**
     * The key is Base62-decoded once at class load. The same key encrypts requests and decrypts
     * replies, so it must match the server's.
     */
    private static final String sm4Key = Base62.decodeStr(encodedKey);
    private static final Map<String, Object> systemInfo;

    static {
        // Host details are collected only once, and every encrypted request carries this same map.
        systemInfo = collectSystemInfo();
    }

    @Override
    public String getClientToken(String clientId, String clientSecret) {
        // Any failure is printed and swallowed, so the method returns null. That includes a
        // network error or a reply without data.access_token, whose null lookup throws inside the
        // try.
        String token = null;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // The credentials are joined as "clientId:clientSecret" and encoded with the URL-safe
        // Base64 alphabet.
        headerMap.put("Authorization", "Basic " + Base64.getUrlEncoder().encodeToString((clientId + ":" + clientSecret).getBytes()));
        Headers headers = Headers.of(headerMap);
        FormBody body = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("scope", "view")
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "/oauth/token")
                .headers(headers)
                .post(body)
                .build();
        try(Response response = httpClient.newCall(request).execute()) {
            token = JSONObject.parseObject(response.body().string()).getJSONObject("data").getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    @Override
    public String getClientTokenAll(String clientId, String clientSecret) {
        // Returns the raw token reply so callers can read fields beyond access_token, or null if
        // the call fails.
        String responseBody = null;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        headerMap.put("Authorization", "Basic " + Base64.getUrlEncoder().encodeToString((clientId + ":" + clientSecret).getBytes()));
        Headers headers = Headers.of(headerMap);
        FormBody body = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("scope", "view")
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "/oauth/token")
                .headers(headers)
                .post(body)
                .build();
        try(Response response = httpClient.newCall(request).execute()) {
            responseBody = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    @Override
    public String getInfoBySfz(String accessToken, String name, String idNumber, String samId, String wend) {
        Map<String, Object> params = new HashMap<>();
        params.put("xm", name);
        params.put("zjhm", idNumber);
        params.put("samid", samId);
        // rzhfs "1" marks an ID-card lookup that also sends the name. The code lookups send "2"
        // and no name.
        params.put("rzhfs", "1");
        params.put("wend", wend);
        return decryptResponse(postEncrypted(accessToken, params)).toJSONString();
    }

    @Override
    public String getInfoBySfz(String accessToken, String name, String idNumber, String samId) {
        Map<String, Object> params = new HashMap<>();
        params.put("xm", name);
        params.put("zjhm", idNumber);
        params.put("samid", samId);
        params.put("rzhfs", "1");
        // This overload sends "-" when the caller gives no wend value.
        params.put("wend", "-");
        return decryptResponse(postEncrypted(accessToken, params)).toJSONString();
    }

    @Override
    public String getInfoByCode(String accessToken, String idNumber, String samId, String wend) {
        Map<String, Object> params = new HashMap<>();
        params.put("zjhm", idNumber);
        params.put("samid", samId);
        params.put("rzhfs", "2");
        params.put("wend", wend);
        return decryptResponse(postEncrypted(accessToken, params)).toJSONString();
    }

    @Override
    public String getInfoByCode(String accessToken, String idNumber, String samId) {
        Map<String, Object> params = new HashMap<>();
        params.put("zjhm", idNumber);
        params.put("samid", samId);
        params.put("rzhfs", "2");
        params.put("wend", "-");
        return decryptResponse(postEncrypted(accessToken, params)).toJSONString();
    }

    /**
     * Unlike the token methods, a failed call is rethrown as RuntimeException rather than returned
     * as null. Note that this method adds keys to the caller's map.
     */
    private String postEncrypted(String accessToken, Map<String, Object> params) {
        String responseBody = null;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        headerMap.put("Authorization", "Bearer " + accessToken);
        Headers headers = Headers.of(headerMap);
        //开始加密数据
        params.put("sdkVer", "1.0.6");
        // systemInfo is merged after sdkVer, so a system key with the same name would overwrite an
        // earlier entry.
        params.putAll(systemInfo);
        String encrypted = Sm4.encrypt(new JSONObject(params).toJSONString(), sm4Key, sm4Options);
        FormBody body = new FormBody.Builder()
                .add("rq", encrypted)
                .add("samid", String.valueOf(params.get("samid")))
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "/rest/select_jkm/getytjdata")
                .headers(headers)
                .post(body)
                .build();
        try(Response response = httpClient.newCall(request).execute()) {
            responseBody = response.body().string();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return responseBody;
    }

    /**
     * 收集当前系统的一些信息
     */
    private static Map<String, Object> collectSystemInfo() {
        // Keys stored before an exception are kept and later ones are skipped. If the OS lookup
        // fails first, the map stays empty and requests are sent without host details.
        Map<String, Object> result = new HashMap<>();
        try {
            //系统信息
            OsInfo osInfo = SystemUtil.getOsInfo();
            result.put("osName", osInfo.getName());
            result.put("osVer", osInfo.getVersion());
            //主机信息
            HostInfo hostInfo = SystemUtil.getHostInfo();
            result.put("hostName", hostInfo.getName());
            result.put("hostAdd", hostInfo.getAddress());
            //内存信息
            result.put("memoryTotal", OshiUtil.getMemory().getTotal());
            //cpu信息
            CpuInfo cpuInfo = OshiUtil.getCpuInfo();
            result.put("cpuModel", cpuInfo.getCpuModel());
            result.put("cpuNum", cpuInfo.getCpuNum());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Expects a JSON object whose "data" is an SM4 ciphertext string made with the same key. Other
     * replies make parsing or decryption fail, and the exception reaches the query caller.
     */
    private JSONObject decryptResponse(String responseBody) {
        JSONObject jsonObject = JSONObject.parseObject(responseBody);
        //移除返回的jcxx信息
        jsonObject.remove("jcxx");
        String data = jsonObject.getString("data");
        String decrypted = Sm4.decrypt(data, sm4Key, sm4Options);
        JSONObject decryptedJsonData = JSONObject.parseObject(decrypted);
        // Replacing the ciphertext string with the parsed object makes toJSONString emit "data" as
        // nested JSON rather than a quoted string.
        jsonObject.put("data", decryptedJsonData);
        return jsonObject;
    }
}
