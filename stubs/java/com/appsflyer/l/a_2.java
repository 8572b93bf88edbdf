// Stand-in for AppsFlyer's link-generation listener: a(link) on success, b(error) on failure.
package com.appsflyer.l;

public interface a_2 {
    void a(String link);

    void b(String error);
}
