/*
 * Command-line demo that gets a token from args[0] and args[1]. It then prints an ID-card query
 * for name args[2] and ID args[3], and a health-code query for the same ID.
 */
package com.caltelio.yqfk.sdk;

/**
 * 示例：取令牌后按身份证和健康码查询，参数为 clientId clientSecret 姓名 证件号码
 */
public class YqfkExample {
    public static void main(String[] args) {
        YqfkClient client = new YqfkClientImpl();
        String token = client.getClientToken(args[0], args[1]);
        System.out.println("token: " + token);
        System.out.println("身份证认证: " + client.getInfoBySfz(token, args[2], args[3], "SAM01", "36.5"));
        System.out.println("健康码认证: " + client.getInfoByCode(token, args[3], "SAM01"));
    }
}
