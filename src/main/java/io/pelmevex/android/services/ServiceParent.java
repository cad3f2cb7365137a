/*
 * Shared HTTP plumbing for the service classes: one static OkHttpClient whose cookies live in a
 * process-wide java.net CookieManager. That manager is also installed as the default CookieHandler
 * and exposed through getCookieManager, so SocketIOService sends the same cookies. The static
 * block wires the cookie jar, a 10-second connect timeout and a TLS socket factory before any
 * request runs. url builds request URLs, and execute runs a request synchronously and returns the
 * body text. PrivateCookieJar translates between OkHttp Cookie objects and the header maps
 * CookieManager reads and writes.
 */
package io.pelmevex.android.services;

import android.os.NetworkOnMainThreadException;

import io.pelmevex.android.Constants;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class ServiceParent {
    /**
     * Declared before the static block, so it already exists when that block runs.
     */
    private static CookieManager cookieManager = new CookieManager();
    protected static OkHttpClient okHttpClient;
    protected static SSLContext sslContext;
    protected static String currentUser;

    static {
        // ACCEPT_ALL stores cookies from any domain, not only from the origin server.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(new PrivateCookieJar(cookieManager));
        builder.connectTimeout(10, TimeUnit.SECONDS);
        // Built once per process and shared by every request made through execute.
        okHttpClient = configureClient(builder).build();
    }

    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Created lazily and cached in the static field; if getInstance throws, the field stays null
     * and null is returned.
     */
    public static SSLContext getSslContext(){
        if(sslContext != null){
            return sslContext;
        }

        try {
            sslContext = SSLContext.getInstance("TLS");
            // Platform default trust managers validate the certificate chain
            sslContext.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Any exception while installing the factory, including one caused by a null context, is
     * printed and the builder is returned without it, so the client keeps OkHttp's default socket
     * factory.
     */
    public static OkHttpClient.Builder configureClient(final OkHttpClient.Builder builder) {
        try{
            builder.sslSocketFactory(getSslContext().getSocketFactory());

        }catch (Exception e){
            e.printStackTrace();
        }

        return builder;
    }

    public static String getCurrentUser() {
        return currentUser;
    }

    protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected static HttpUrl url(String host, String path) {
        return new HttpUrl.Builder()
                .host(host)
                .scheme(Constants.httpScheme)
                .encodedPath(path)
                .build();
    }

    /**
     * Returns the reply's body. A reply other than 200 throws with the body as its message.
     */
    protected static String execute(Request request) throws Exception {
        // Blocks until the reply arrives; on the main thread Android throws
        // NetworkOnMainThreadException, which is turned into the same generic "Unable to connect"
        // exception as an I/O failure.
        Response response;
        try {
            response = okHttpClient.newCall(request).execute();
        } catch (NetworkOnMainThreadException | IOException e) {
            e.printStackTrace();
            throw new Exception("Unable to connect to the server");
        }
        // The body is read before the status check so that an error reply's text becomes the
        // exception message; any code other than 200, including 201 or 204, counts as a failure.
        String body = response.body().string();
        if (response.code() != 200) {
            throw new Exception(body);
        }
        return body;
    }

    /**
     * Stores OkHttp cookies in the shared CookieManager and reads them back from it, so OkHttp and
     * the socket code share one cookie store.
     */
    public static class PrivateCookieJar  implements CookieJar {

        CookieHandler cookieManager;
        PrivateCookieJar(CookieManager cookieManager_){
            this.cookieManager = cookieManager_;
        }


        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies)  {
            List<String> cookiesList = new ArrayList<>();
            for (Cookie cookie : cookies) {
                String domain = cookie.domain();
                // A host-only "pelmevex.cloud" cookie is widened to ".pelmevex.cloud" so it is also sent
                // to its subdomains.
                if(domain.equals("pelmevex.cloud")){
                    domain = ".pelmevex.cloud";
                }
                // Expiry, secure and similar attributes are dropped, and the path is always "/",
                // e.g. sid=x becomes "sid=x; domain=.pelmevex.cloud; ; path=/".
                cookiesList.add(cookie.name() + "=" + cookie.value() + "; " + "domain=" + domain + "; " + "; path=" + "/");
            }
            // All the cookies from one response go in under a single "Set-Cookie" key.
            Map<String, List<String>> cookiesMap = Collections.singletonMap("Set-Cookie", cookiesList);
            try {
                cookieManager.put(url.uri(), cookiesMap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Splits a Cookie header on ';' or ',', skips attributes that start with '$', strips
         * surrounding quotes and gives every cookie the request host as its domain; "a=1; $Path=/;
         * b=\"2\"" yields a=1 and b=2.
         */
        private  List<Cookie> decodeHeaderAsJavaNetCookies(HttpUrl url, String header) {
            List<Cookie> result = new ArrayList<>();
            int pos = 0;
            int limit = header.length();
            int cookiePairEnd, pairEqualsSign, equalsSign;
            String name, value;
            String domain = url.host();

            while (pos < limit) {
                cookiePairEnd = Util.delimiterOffset(header, pos, limit, ";,");
                pairEqualsSign = Util.delimiterOffset(header, pos, cookiePairEnd, '=');
                name = Util.trimSubstring(header, pos, pairEqualsSign);
                if (name.startsWith("$")) {
                    pos = cookiePairEnd + 1;
                    continue;
                }

                // When the pair has no '=', the start equals the pair's end, so the value is an
                // empty string.
                equalsSign = pairEqualsSign < cookiePairEnd ? pairEqualsSign + 1 : pairEqualsSign;
                value = Util.trimSubstring(header, equalsSign, cookiePairEnd);

                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }

                // Moves past the delimiter; at the end of the header this goes past limit and
                // stops the loop.
                pos = cookiePairEnd + 1;


                result.add(new Cookie.Builder()
                        .name(name)
                        .value(value)
                        .domain(domain)
                        .build());
            }
            return result;
        }

        /**
         * Asks CookieManager for the headers it would send to this URL and decodes only the
         * "Cookie" and "Cookie2" entries.
         */
        @Override
        public List<Cookie> loadForRequest(HttpUrl url)  {
            Map<String, List<String>> headers = Collections.emptyMap();
            try {
                headers = cookieManager.get(url.uri(), headers);
            } catch (IOException e) {
                // A lookup failure sends the request with no cookies instead of failing it.
                return Collections.emptyList();
            }

            List<Cookie> cookies = null;
            for (Map.Entry<String, List<String>> cookieHeader : headers.entrySet()) {
                String key = cookieHeader.getKey();
                if (("Cookie".equalsIgnoreCase(key) || "Cookie2".equalsIgnoreCase(key)) &&
                        !cookieHeader.getValue().isEmpty()) {
                    for (String header : cookieHeader.getValue()) {
                        if (cookies == null) cookies = new ArrayList<>();
                        cookies.addAll(decodeHeaderAsJavaNetCookies(url, header));
                    }
                }
            }

            // The list is allocated only when a cookie header is found; otherwise the shared empty
            // list is returned.
            return cookies != null
                    ? Collections.unmodifiableList(cookies)
                    : Collections.<Cookie>emptyList();
        }
    }
}
