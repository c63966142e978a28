/*
 * Declares the calls to the yqfk service. A caller first gets an access token, then passes it to
 * the ID-card query or the health-code query. Each query also has an overload without wend.
 */
package com.caltelio.yqfk.sdk;

public interface YqfkClient {
    /**
     * 获取访问令牌，失败时返回null
     */
    String getClientToken(String clientId, String clientSecret);

    /**
     * 获取令牌接口的完整返回
     */
    String getClientTokenAll(String clientId, String clientSecret);

    /**
     * 身份证认证查询
     */
    String getInfoBySfz(String accessToken, String name, String idNumber, String samId, String wend);

    /**
     * 身份证认证查询，不传温度
     */
    String getInfoBySfz(String accessToken, String name, String idNumber, String samId);

    /**
     * 健康码认证查询
     */
    String getInfoByCode(String accessToken, String idNumber, String samId, String wend);

    /**
     * 健康码认证查询，不传温度
     */
    String getInfoByCode(String accessToken, String idNumber, String samId);
}
