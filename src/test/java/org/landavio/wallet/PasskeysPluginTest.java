/*
 * Drives the Passkeys plugin under Robolectric the way the page would: each test starts the app
 * via StartApp, posts bridge messages and reads the reply's data or error object. The stub
 * provider behind the plugin decides the outcomes through its in-memory passkeys and its
 * userDeclines switch. Each test uses its own rpId, so passkeys left by other tests cannot match
 * its lookups.
 */
package org.landavio.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import phone.PasskeyProvider;

/** The Passkeys calls as the page makes them, through MainActivity and Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PasskeysPluginTest {
  private WebView webView;
  /**
   * JUnit builds a new instance per test, so ids restart at 1 and differ within a test.
   */
  private int callbackId;

  @Before
  public void start() {
    webView = StartApp.start();
  }

  @After
  public void accept() {
    // userDeclines is static, so it is cleared after each test to keep one test's declines from
    // reaching the next.
    PasskeyProvider.userDeclines = false;
  }

  /** Calls a Passkeys method as the page does, options in lenient JSON; returns the reply's object. */
  private JSONObject call(String method, String options) throws Exception {
    JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbackId))
        .put("pluginId", "Passkeys").put("methodName", method)
        .put("options", new JSONObject(options)).put("type", "message");
    String js = StartApp.post(webView, message.toString());
    // Keeps the text between the first '(' and the last ')' of the returned JavaScript, which is
    // expected to be one JSON object.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private JSONObject data(String method, String options) throws Exception {
    return call(method, options).getJSONObject("data");
  }

  private String code(String method, String options) throws Exception {
    return call(method, options).getJSONObject("error").getString("code");
  }

  @Test
  public void startsWithPasskeysAvailable() throws Exception {
    JSONObject data = data("isAvailable", "{}");
    assertTrue(data.getBoolean("available"));
    assertTrue(data.isNull("prf"));
  }

  @Test
  public void passkeysNeedAndroid9() throws Exception {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
    JSONObject data = data("isAvailable", "{}");
    assertFalse(data.getBoolean("available"));
    assertFalse(data.getBoolean("prf"));
    assertEquals("Passkeys need Android 9 or later.", data.getString("reason"));
  }

  @Test
  public void getGivesTheCreatedPasskeyAndItsPrf() throws Exception {
    JSONObject ann = data("create", "{rpId:'get.example',userId:'u1',userName:'ann',challenge:'c',prfSalt:'A'}");
    JSONObject bob = data("create", "{rpId:'get.example',userId:'u2',userName:'bob',challenge:'c',prfSalt:'A'}");
    String annId = ann.getString("credentialId");
    assertTrue(ann.getBoolean("prfEnabled"));
    // Each passkey has its own random id and secret, so one salt gives ann and bob different PRFs.
    assertNotEquals(annId, bob.getString("credentialId"));
    assertNotEquals(ann.getString("prf"), bob.getString("prf"));

    // Naming ann picks her passkey although bob's is newer, and her salt-A PRF comes back
    // unchanged.
    JSONObject got = data("get", "{rpId:'get.example',challenge:'c',prfSalt:'A',allowCredentials:['" + annId + "']}");
    assertEquals(annId, got.getString("credentialId"));
    assertEquals(ann.getString("prf"), got.getString("prf"));

    // With no ids named, the newest passkey (bob's) wins, and salt B gives a PRF unlike his salt-A
    // one.
    JSONObject newest = data("get", "{rpId:'get.example',challenge:'c',prfSalt:'B'}");
    assertEquals(bob.getString("credentialId"), newest.getString("credentialId"));
    assertNotEquals(bob.getString("prf"), newest.getString("prf"));
  }

  @Test
  public void rejectsWithTheRightCode() throws Exception {
    String create = "{rpId:'code.example',userId:'u',userName:'ann',challenge:'c',prfSalt:'A'}";
    // Missing userName on create and missing prfSalt on get.
    assertEquals("BAD_ARGS", code("create", "{rpId:'code.example',userId:'u',challenge:'c',prfSalt:'A'}"));
    assertEquals("BAD_ARGS", code("get", "{rpId:'code.example',challenge:'c'}"));

    data("create", create);
    assertEquals("NO_CREDENTIAL", code("get", "{rpId:'other.example',challenge:'c',prfSalt:'A'}"));
    assertEquals("NO_CREDENTIAL", code("get", "{rpId:'code.example',challenge:'c',prfSalt:'A',allowCredentials:['none']}"));

    // The stub checks declines only after the fields pass and, on get, only after a passkey is
    // found, so the one stored above is needed.
    PasskeyProvider.userDeclines = true;
    assertEquals("CANCELLED", code("create", create));
    assertEquals("CANCELLED", code("get", "{rpId:'code.example',challenge:'c',prfSalt:'A'}"));
  }

  @Test
  public void providerFailureIsErrorWithItsMessage() throws Exception {
    // The stub rejects the empty challenge with this message, which the reply carries under code
    // ERROR.
    JSONObject error = call("create", "{rpId:'e.example',userId:'u',userName:'ann',challenge:'',prfSalt:'A'}")
        .getJSONObject("error");
    assertEquals("ERROR", error.getString("code"));
    assertEquals("The request has no challenge.", error.getString("message"));
  }
}
