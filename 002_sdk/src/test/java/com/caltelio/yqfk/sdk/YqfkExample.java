/*
 * Command-line demo that gets a token with args[0] and args[1]. It then prints the latest and the
 * full vaccination and nucleic-acid test records for the ID in args[2], each from its own call.
 */
package com.caltelio.yqfk.sdk;

// 示例：取令牌后查询疫苗接种和核酸检测，参数为 clientId clientSecret 证件号码
public class YqfkExample {
    public static void main(String[] args) {
        YqfkClient client = new YqfkClientImpl();
        String token = client.getClientToken(args[0], args[1]);
        System.out.println("token: " + token);
        System.out.println("最近疫苗接种: " + client.getYmjz(token, args[2]));
        System.out.println("全部疫苗接种: " + client.getYmjzList(token, args[2]));
        System.out.println("最近核酸检测: " + client.getHsjc(token, args[2]));
        System.out.println("全部核酸检测: " + client.getHsjcList(token, args[2]));
    }
}
