/*
 * Stand-in for the shop server www.shop.example, which can't be had here. A small working
 * replacement written from the app's callers: it answers the routes the app calls from the data
 * file shop/shop.json (home data, product detail, login, app token, WeChat prepay, images).
 * okhttp's MockWebServer does the HTTP, proxy CONNECT and TLS work. start() points the JVM's
 * proxy settings and trust store at it, so the app's fixed URLs reach it on 127.0.0.1 unchanged;
 * stop() puts them back. It serves no web pages: nothing here renders them.
 */
package stubs.shop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class ShopStandIn extends Dispatcher {

    private static final String HOST = "www.shop.example";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    /** One certificate for every start: the JVM reads its trust store only once. */
    private static final File STORE = new File("target/shop-standin.p12");
    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType"};

    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    /** access token -> customer_id */
    private final Map<String, Integer> accessTokens = new ConcurrentHashMap<>();
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final Properties saved = new Properties();

    private ShopStandIn() throws IOException {
        try (InputStream in = resource("shop.json")) {
            data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    public static ShopStandIn start() throws IOException, GeneralSecurityException {
        ShopStandIn shop = new ShopStandIn();
        HeldCertificate certificate = heldCertificate();
        HandshakeCertificates server = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        shop.https.useHttps(server.sslSocketFactory(), true);
        shop.http.setDispatcher(shop);
        shop.https.setDispatcher(shop);
        shop.http.start();
        shop.https.start();

        for (String name : PROPERTIES) {
            String value = System.getProperty(name);
            if (value != null) {
                shop.saved.setProperty(name, value);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(shop.http.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(shop.https.getPort()));
        System.setProperty("javax.net.ssl.trustStore", STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return shop;
    }

    public void stop() throws IOException {
        for (String name : PROPERTIES) {
            String value = saved.getProperty(name);
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        }
        http.shutdown();
        https.shutdown();
    }

    /** The requests that reached the https side, oldest first; null after the timeout. */
    public RecordedRequest takeRequest(long timeout, TimeUnit unit) throws InterruptedException {
        return https.takeRequest(timeout, unit);
    }

    /** The certificate for www.shop.example, kept in a PKCS12 file that is also the trust store. */
    private static synchronized HeldCertificate heldCertificate() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (STORE.exists()) {
            try (InputStream in = new FileInputStream(STORE)) {
                store.load(in, STORE_PASSWORD);
            }
            X509Certificate certificate = (X509Certificate) store.getCertificate("server");
            PrivateKey key = (PrivateKey) store.getKey("server", STORE_PASSWORD);
            return new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
        }
        HeldCertificate held = new HeldCertificate.Builder()
                .commonName(HOST)
                .addSubjectAlternativeName(HOST)
                .duration(3650, TimeUnit.DAYS)
                .build();
        store.load(null, null);
        store.setKeyEntry("server", held.keyPair().getPrivate(), STORE_PASSWORD, new Certificate[]{held.certificate()});
        store.setCertificateEntry("ca", held.certificate());
        STORE.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(STORE)) {
            store.store(out, STORE_PASSWORD);
        }
        return held;
    }

    /** MockWebServer asks this before a tunnel's CONNECT: TLS follows the CONNECT. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            // Only the shop is served: a tunnel to any other host is refused.
            return new MockResponse().setResponseCode(request.getRequestLine().startsWith("CONNECT " + HOST + ":") ? 200 : 403);
        }
        // MockWebServer keeps only "/" of a proxied request's absolute URI: read the request line.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "https://" + HOST + target : target);
        if (url == null || !HOST.equals(url.host())) {
            return new MockResponse().setResponseCode(404);
        }
        if (url.encodedPath().startsWith("/image/")) {
            return image(url.encodedPath().substring(1));
        }
        Map<String, String> form = form(request.getBody().clone());
        String route = url.queryParameter("route");
        if ("api/v1/product/home".equals(route)) {
            return json(home());
        } else if ("api/v1/product/detail".equals(route)) {
            return json(detail(url.queryParameter("product_id"), url.queryParameter("access_token")));
        } else if ("api/v1/customer/login".equals(route)) {
            return json(login(form.get("mobile"), form.get("password")));
        } else if ("api/v1/token/getToken".equals(route)) {
            JSONObject reply = reply(0);
            reply.put("data", new JSONObject().fluentPut("app_token", token()));
            return json(reply);
        } else if ("checkout/checkout/wevhatAppPay".equals(route)) {
            return json(prepay(form.get("order_id")));
        }
        return new MockResponse().setResponseCode(404);
    }

    private JSONObject home() {
        JSONObject home = new JSONObject();
        home.put("logo", imageUrl(data.getString("logo")));
        home.put("banners", images(data.getJSONArray("banners")));
        home.put("banners2", images(data.getJSONArray("banners2")));
        JSONArray categories = new JSONArray();
        for (JSONObject category : data.getJSONArray("categories").toJavaList(JSONObject.class)) {
            categories.add(new JSONObject()
                    .fluentPut("name", category.getString("name"))
                    .fluentPut("image", imageUrl(category.getString("image")))
                    .fluentPut("href", "https://" + HOST + "/index.php?route=product/category&path=" + category.getString("path")));
        }
        home.put("product_categories", categories);
        JSONArray latest = new JSONArray();
        JSONArray popular = new JSONArray();
        for (JSONObject product : data.getJSONArray("products").toJavaList(JSONObject.class)) {
            JSONObject item = new JSONObject()
                    .fluentPut("name", product.getString("name"))
                    .fluentPut("image", imageUrl(product.getString("image")))
                    .fluentPut("href", "https://" + HOST + "/index.php?route=product/product&product_id=" + product.getIntValue("product_id"));
            if (product.getBooleanValue("latest")) {
                latest.add(new JSONObject(new HashMap<>(item)).fluentPut("price", product.getString("price")));
            }
            if (product.getBooleanValue("popular")) {
                popular.add(item);
            }
        }
        home.put("latest_products", latest);
        home.put("popular_products", popular);
        return home;
    }

    private JSONObject detail(String productId, String accessToken) {
        JSONObject product = find("products", "product_id", productId);
        if (product == null) {
            return reply(1).fluentPut("msg", "商品不存在");
        }
        Integer customerId = accessToken == null ? null : accessTokens.get(accessToken);
        return reply(0)
                .fluentPut("product", new JSONObject()
                        .fluentPut("name", product.getString("name"))
                        .fluentPut("price", product.getString("price"))
                        .fluentPut("image", imageUrl(product.getString("image"))))
                .fluentPut("recommend_customer_id", customerId == null ? 0 : customerId);
    }

    private JSONObject login(String mobile, String password) {
        JSONObject customer = find("customers", "mobile", mobile);
        if (customer == null || !customer.getString("password").equals(password)) {
            return reply(1).fluentPut("msg", "手机号或密码错误");
        }
        String accessToken = token();
        accessTokens.put(accessToken, customer.getIntValue("customer_id"));
        return reply(0).fluentPut("data", new JSONObject().fluentPut("access_token", accessToken));
    }

    private JSONObject prepay(String orderId) {
        if (orderId == null || !orderId.matches("\\d+")) {
            return reply(1).fluentPut("msg", "订单不存在");
        }
        return reply(0)
                .fluentPut("mch_id", data.getString("merchant_id"))
                .fluentPut("prepay_id", "wx" + token())
                .fluentPut("nonce_str", token());
    }

    private MockResponse image(String path) {
        try (InputStream in = resource(path)) {
            if (in == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(readAll(in)));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private JSONArray images(JSONArray items) {
        JSONArray out = new JSONArray();
        for (JSONObject item : items.toJavaList(JSONObject.class)) {
            out.add(new JSONObject(new HashMap<>(item)).fluentPut("image", imageUrl(item.getString("image"))));
        }
        return out;
    }

    private JSONObject find(String list, String key, String value) {
        for (JSONObject item : data.getJSONArray(list).toJavaList(JSONObject.class)) {
            if (item.getString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static String imageUrl(String path) {
        return "http://" + HOST + "/" + path;
    }

    private static JSONObject reply(int code) {
        return new JSONObject().fluentPut("code", code);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toJSONString());
    }

    private static Map<String, String> form(Buffer body) {
        Map<String, String> form = new HashMap<>();
        HttpUrl parsed = HttpUrl.parse("http://" + HOST + "/?" + body.readUtf8());
        for (String name : parsed.queryParameterNames()) {
            form.put(name, parsed.queryParameter(name));
        }
        return form;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static InputStream resource(String path) {
        return ShopStandIn.class.getClassLoader().getResourceAsStream("shop/" + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return new Buffer().readFrom(in).readByteArray();
    }
}
