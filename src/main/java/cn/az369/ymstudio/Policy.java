/*
 * The address rules. internal() accepts only the studio site (Brand.HOST) and the partner site,
 * over https, or http which it raises to https, with no user part and no port but the default,
 * and returns the address in one clean form: lower-case scheme and host, "/" for an empty path,
 * query and fragment kept. Cleaning a clean address changes nothing.
 */
package cn.az369.ymstudio;

import java.net.URI;
import java.net.URISyntaxException;

final class Policy {
    static final String PARTNER = "partner.example";

    private Policy() {
    }

    static String internal(String url) {
        if (url == null) return null;
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
        String scheme = uri.getScheme(), host = uri.getHost();
        if (scheme == null || host == null || uri.getRawUserInfo() != null) return null;
        scheme = scheme.toLowerCase();
        host = host.toLowerCase();
        int port = uri.getPort();
        if (!scheme.equals("https") && !scheme.equals("http") || !host.equals(Brand.HOST) && !host.equals(PARTNER)
            || port != -1 && port != (scheme.equals("https") ? 443 : 80)) return null;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return "https://" + host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
            + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    static boolean partner(String url) {
        String clean = internal(url);
        return clean != null && clean.startsWith("https://" + PARTNER + "/");
    }

    /**
     * A phone or mail link with something after the scheme.
     */
    static boolean contact(String url) {
        return url != null && (url.startsWith("tel:") || url.startsWith("mailto:")) && !url.endsWith(":");
    }

    /**
     * Partner-site requests pass only while the partner flag is set. Other main-frame requests must
     * be internal; other subresources pass.
     */
    static boolean request(String url, boolean mainFrame, boolean partner) {
        if (partner(url)) return partner;
        return !mainFrame || internal(url) != null;
    }

    /**
     * The route without its query and fragment, which may carry state that is not the reader's.
     */
    static String shareable(String route) {
        return route.split("[?#]", 2)[0];
    }
}
