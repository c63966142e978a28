/*
 * Declares token fetching plus four record queries by zjhm, each taking the token: the latest and
 * the full list of vaccination and of nucleic-acid test records.
 */
package com.caltelio.yqfk.sdk;

public interface YqfkClient {

    // 获取访问令牌，失败时返回null
    String getClientToken(String clientId, String clientSecret);

    // 获取令牌接口的完整返回
    String getClientTokenAll(String clientId, String clientSecret);

    // 最近一次疫苗接种记录
    String getYmjz(String token, String zjhm);

    // 全部疫苗接种记录
    String getYmjzList(String token, String zjhm);

    // 最近一次核酸检测记录
    String getHsjc(String token, String zjhm);

    // 全部核酸检测记录
    String getHsjcList(String token, String zjhm);
}
