package com.velvivex.itofoo.config;

import com.velvivex.itofoolibrary.network.Network;

/**
 * Every getter picks its mainland host only when the region equals Network.DOMAIN_REGION_CN,
 * ignoring case; null or any other region falls through to the global host. The dummyDomainName
 * argument is never read.
 */
public class ServerConfig {

    public static String getHttpsWebsite(String domainRegion, String dummyDomainName) {
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://service.mainland.example" : "https://service.global.example";
    }

    public static String getHttpsServiceWebsite(String domainRegion, String dummyDomainName) {
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://service.mainland.example" : "https://service.global.example";
    }

    public static String getHttpsGateway(String domainRegion, String dummyDomainName) {
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://gateway.mainland.example" : "https://gateway.global.example";
    }

    public static String getHttpsIM(String domainRegion, String dummyDomainName) {
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "https://im.mainland.example/v1" : "https://im.global.example/v1";
    }

    /**
     * The trailing slash is part of the returned WebSocket base, so callers append paths without
     * one.
     */
    public static String getWssWebSocket(String domainRegion, String dummyDomainName) {
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "wss://im.mainland.example/ws/" : "wss://im.global.example/ws/";
    }

    /**
     * Returns a bare domain with no scheme, unlike the other getters.
     */
    public static String getVerifyUrlDomain(String domainRegion, String dummyDomainName) {
        return Network.DOMAIN_REGION_CN.equalsIgnoreCase(domainRegion) ?
                "mainland.example" : "global.example";
    }
}
