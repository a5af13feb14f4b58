package com.networkbench.agent.impl.util;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Host matching: a pattern is a host ("api.example.com") or a wildcard ("*.example.com", which
 * matches example.com and every host below it). No patterns match every host.
 */
public class DomainUtils {

    public static boolean isMatch(Set<String> patterns, String url) {
        if (patterns == null || patterns.isEmpty()) {
            return true;
        }
        String host = hostOf(url);
        if (host == null) {
            return false;
        }
        for (String pattern : patterns) {
            String p = pattern.trim().toLowerCase(Locale.ROOT);
            if (p.startsWith("*.") ? host.equals(p.substring(2)) || host.endsWith(p.substring(1)) : host.equals(p)) {
                return true;
            }
        }
        return false;
    }

    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = new URI(url.contains("://") ? url : "http://" + url).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }
}
