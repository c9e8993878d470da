/*
 * Starts MainActivity under Robolectric and feeds it bridge messages the way Capacitor's page
 * runtime would, waiting for each reply. The plugin tests reuse start and post, and run replays a
 * JSON array of messages from the calls system property.
 */
package org.landavio.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import phone.Phone;

/**
 * The app's start: MainActivity on the stand-in phone, then the page's calls from -Dcalls, each
 * printed as the JavaScript that the WebView is given in reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  /** Starts MainActivity as the launcher does and returns its WebView. */
  static WebView start() {
    // Runs before the activity is built, so the WebView package and provider service are
    // registered when its bridge starts.
    Phone.setUp();
    return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
  }

  /** Posts a message as Capacitor's JS runtime does and returns the JavaScript given in reply. */
  static String post(WebView webView, String message) throws InterruptedException {
    ShadowWebView shadow = shadowOf(webView);
    String before = shadow.getLastEvaluatedJavascript();
    ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage(message);
    // The plugin runs on Capacitor's own thread and replies through the main looper.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String reply = shadow.getLastEvaluatedJavascript();
      // Compares references, so any newly evaluated String counts as a reply; 1000 rounds of 10 ms
      // give about ten seconds.
      if (reply != before) return reply;
      Thread.sleep(10);
    }
    throw new AssertionError("No reply to " + message);
  }

  @Test
  public void run() throws Exception {
    WebView webView = start();
    // Defaults to an empty array, so without -Dcalls nothing is sent.
    JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
    for (int i = 0; i < calls.length(); i++) {
      System.out.println(post(webView, calls.getJSONObject(i).toString()));
    }
  }
}
