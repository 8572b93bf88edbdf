// Stand-in for AppsFlyer's conversion listener: a(map) conversion data, b(map) app-open attribution, a/b(String) their errors.
package com.appsflyer;

import java.util.Map;

public interface g {
    void a(Map<String, String> conversionData);

    void a(String errorMessage);

    void b(Map<String, String> attributionData);

    void b(String errorMessage);
}
