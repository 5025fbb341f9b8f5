/*
 * Holds the Alipay gateway settings in one place: app ID, merchant private key, Alipay public key,
 * notify and return URLs, gateway address, charset, response format and signature type.
 */
package site.melvitro.lywqPluginAuth.order;

/**
 * Fields are public, static and not final, so any code can reassign them at run time.
 */
public class AliPayConfig {
    //支付宝分配给商户的 ID
    public static String APPID = "YOUR_ALIPAY_APP_ID";

    //商户私钥
    public static String RSA_PRIVATE_KEY = "YOUR_RSA_PRIVATE_KEY";

    //异步接收地址，仅支持http/https，公网可访问
    public static String notify_url = "http://127.0.0.1:9090/alipaynotify";

    //同步跳转地址，仅支持http/https
    public static String return_url = "https://www.baidu.com";

    //支付宝网关
    public static String server_URL = "https://openapi.alipaydev.com/gateway.do";

    //编码
    public static String CHARSET = "UTF-8";

    //返回格式
    public static String FORMAT = "json";

    //支付宝公钥
    public static String ALIPAY_PUBLIC_KEY = "YOUR_ALIPAY_PUBLIC_KEY";

    //RSA2
    public static String SIGNTYPE = "RSA2";

}
