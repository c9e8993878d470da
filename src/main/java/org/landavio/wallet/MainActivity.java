/*
 * Starts Capacitor's bridge activity with the Passkeys plugin registered, so calls from the app's
 * web page reach that plugin.
 */
package org.landavio.wallet;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, so the bridge that it builds routes Passkeys calls here.
    registerPlugin(PasskeysPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
