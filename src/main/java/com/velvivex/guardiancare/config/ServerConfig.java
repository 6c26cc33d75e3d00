/*
 * Maps a country code to this app's server hosts: each method returns the CN host when country
 * equals Network.DOMAIN_REGION_CN ignoring case, and the global host otherwise, so a null or
 * unknown country gets the global host. Three methods return https URLs; getVerifyUrlDomain
 * returns a bare domain with no scheme.
 */
package com.velvivex.guardiancare.config;

import com.velvivex.itofoolibrary.network.Network;

public class ServerConfig {
    
    public static String getHttpsWebsite(String country, String subDivision) {
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return "https://www.region-cn.example";
        }
        else {
            return "https://www.region-global.example";
        }
    }


    public static String getHttpsServiceWebsite(String country, String subDivision) {
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return "https://service.region-cn.example";
        }
        else {
            return "https://service.region-global.example";
        }
    }
    
    
    public static String getHttpsAPIWebsite(String country, String subDivision) {
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return "https://api.region-cn.example";
        }
        else {
            return "https://api.region-global.example";
        }
    }

    
    public static String getVerifyUrlDomain(String country, String subDivision) {
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)) {
            return "region-cn.example";
        }
        else {
            return "region-global.example";
        }
    }

}
