/*
 * Tests that an icon received by a tab's WebChromeClient appears on both the tab's image and the
 * handle. The test first sends a 16-pixel favicon, then a touch icon URL on a local server that
 * answers with a 24-pixel PNG. Once the touch icon loads, both views show it, and a later favicon
 * does not replace it.
 */
package com.lanrarex.floatbrowser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** A page's favicon or touch icon becomes its tab's icon and the handle's. */
public class TabIconTest extends AppTest {

    /**
     * Fails with a ClassCastException if the view holds anything other than a BitmapDrawable.
     */
    private Bitmap icon(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void faviconThenTouchIconWhichWins() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 24 pixels, unlike the 16-pixel favicon, so the width shows which icon is on screen.
        Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = serve(query -> png.toByteArray());
        try {
            spawn();
            ImageView tabImage = (ImageView) tabStrip().getChildAt(0).findViewById(R.id.tab_image);
            ImageView handle = overlay().findViewById(R.id.handle_free);
            WebView webView = tab(R.id.tab_webview);
            WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
            Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            chrome.onReceivedIcon(webView, favicon);
            assertSame(favicon, icon(tabImage));
            assertSame(favicon, icon(handle));

            chrome.onReceivedTouchIconUrl(webView, "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png", true);
            // Waits for up to 100 rounds, until the tab image no longer holds the favicon.
            for (int i = 0; i < 100 && icon(tabImage) == favicon; i++) {
                System.gc();
                Thread.sleep(50);
                // Picasso batches its replies on a delay, which runs on the looper's clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals(24, icon(tabImage).getWidth());
            // The handle must hold the very same bitmap instance as the tab image.
            assertSame(icon(tabImage), icon(handle));
            chrome.onReceivedIcon(webView, favicon);
            assertEquals("the touch icon wins", 24, icon(tabImage).getWidth());
        } finally {
            server.stop(0);
        }
    }
}
