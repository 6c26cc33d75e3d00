package com.velvivex.itofoo.config;

import com.velvivex.itofoolibrary.network.Network;

/**
 * Every getter picks its mainland host only when the region equals Network.DOMAIN_REGION_CN,
 * ignoring case; null or any other region falls through to the global host. The dummyDomainName
 * argument is never read.
 *
 * When the system property guardiancare.server names a server base (e.g. "http://host:port"),
 * every getter answers from that base instead, for all regions.
 */
public class ServerConfig {

    public static final String PROPERTY_SERVER = "guardiancare.server";

    /**
     * The base of the property without a trailing slash, or null when the property is unset.
     */
    public static String getServerOverride() {
        String base = System.getProperty(PROPERTY_SERVER);
        if (base == null || base.trim().isEmpty()) {
            return null;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    public static String getHttpsWebsite(String domainRegion, String dummyDomainName) {
        String base = getServerOverride();
        if (base != null) {
            return base;
        }
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://service.mainland.example" : "https://service.global.example";
    }

    public static String getHttpsServiceWebsite(String domainRegion, String dummyDomainName) {
        String base = getServerOverride();
        if (base != null) {
            return base;
        }
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://service.mainland.example" : "https://service.global.example";
    }

    public static String getHttpsGateway(String domainRegion, String dummyDomainName) {
        String base = getServerOverride();
        if (base != null) {
            return base;
        }
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://gateway.mainland.example" : "https://gateway.global.example";
    }

    public static String getHttpsIM(String domainRegion, String dummyDomainName) {
        String base = getServerOverride();
        if (base != null) {
            return base + "/v1";
        }
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://im.mainland.example/v1" : "https://im.global.example/v1";
    }

    /**
     * The trailing slash is part of the returned WebSocket base, so callers append paths without
     * one.
     */
    public static String getWssWebSocket(String domainRegion, String dummyDomainName) {
        String base = getServerOverride();
        if (base != null) {
            // http becomes ws and https becomes wss
            return base.replaceFirst("^(?i)http", "ws") + "/ws/";
        }
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "wss://im.mainland.example/ws/" : "wss://im.global.example/ws/";
    }

    /**
     * Returns a bare domain with no scheme, unlike the other getters.
     */
    public static String getVerifyUrlDomain(String domainRegion, String dummyDomainName) {
        String base = getServerOverride();
        if (base != null) {
            String host = java.net.URI.create(base).getHost();
            if (host != null) {
                return host.toLowerCase(java.util.Locale.US);
            }
        }
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "mainland.example" : "global.example";
    }
}
