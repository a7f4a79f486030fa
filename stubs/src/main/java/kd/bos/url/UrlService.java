// Stand-in for the platform: service URLs.
package kd.bos.url;

/**
 * The domain context URL, from system property kd.domain.url.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.url", "http://localhost:8080/ierp");
    }
}
