/*
 * DeviceInfo.settings is pointed at fixed properties, and the test checks the contents and ranking
 * URLs that ServerUtil builds from them. The settings held before are restored in finally, so
 * other tests that read the static field see them unchanged.
 */
package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;

import java.util.Properties;
import org.junit.Test;

/** The server pages the browser opens take the request path on the server of the settings. */
public class PageUrlTest {

    @Test
    public void pagesUseTheRequestPathOnTheSettingsServer() {
        Properties settings = new Properties();
        settings.setProperty("scheme", "http");
        settings.setProperty("host", "example.test");
        settings.setProperty("port", "8081");
        settings.setProperty("appName", "app");
        settings.setProperty("channel", "chan");
        Properties saved = DeviceInfo.settings;
        DeviceInfo.settings = settings;
        try {
            // The expected URL puts "chan" in the path twice and "app" last, with the port joined
            // to the host by a colon.
            assertEquals("http://example.test:8081/sp/chan/contents/sqmk/chan/app", ServerUtil.getContentsUrl());
            assertEquals("http://example.test:8081/sp/chan/ranking/sqmk/chan/app?type=2", ServerUtil.getRankingUrl(2));
        } finally {
            DeviceInfo.settings = saved;
        }
    }
}
