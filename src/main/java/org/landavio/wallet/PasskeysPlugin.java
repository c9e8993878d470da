/*
 * Exposes passkey availability, registration and sign-in to the web layer as a Capacitor plugin.
 * create and get each read string arguments from the call and build a WebAuthn options JSON that
 * always asks for the PRF extension with the caller's salt. They hand that JSON to the Android
 * credential manager and resolve or reject the same call from the provider's JSON reply, which
 * arrives on the main thread. The three static helpers at the end are shared by both paths: one
 * builds the PRF request, and the other two dig the PRF output out of the response.
 */
package org.landavio.wallet;

import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the bWalletX app create and use passkeys through the phone's credential manager,
 * asking for the PRF extension so a passkey can yield a secret.
 */
@CapacitorPlugin(name = "Passkeys")
public class PasskeysPlugin extends Plugin {

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject result = new JSObject();
    // Build.VERSION_CODES.P is API level 28, so availability here is only a version check and does
    // not ask any provider.
    boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    result.put("available", available);
    // When available, prf is sent as JSON null rather than true, and actual support shows only in
    // create's prfEnabled and the prf outputs; below Android 9 it is false and a reason is added.
    result.put("prf", available ? JSObject.NULL : false);
    if (!available) {
      result.put("reason", "Passkeys need Android 9 or later.");
    }
    call.resolve(result);
  }

  @PluginMethod
  public void create(final PluginCall call) {
    final String rpId = call.getString("rpId");
    final String userId = call.getString("userId");
    final String userName = call.getString("userName");
    final String challenge = call.getString("challenge");
    final String prfSalt = call.getString("prfSalt");
    // All five values are required, and rpName is the only optional input, falling back to a
    // default name. They go into the JSON unchanged, so any encoding the provider expects must
    // already be applied by the caller.
    if (rpId == null || userId == null || userName == null || challenge == null || prfSalt == null) {
      call.reject("Missing arguments.", "BAD_ARGS");
      return;
    }

    // WebAuthn creation options as JSON for the credential manager.
    final String requestJson;
    try {
      JSONObject r = new JSONObject();
      r.put("challenge", challenge);
      r.put("rp", new JSONObject()
          .put("id", rpId)
          .put("name", call.getString("rpName", "bWalletX")));
      r.put("user", new JSONObject().put("id", userId).put("name", userName).put("displayName", userName));
      // Two COSE algorithm identifiers, listed in order of preference as WebAuthn reads this
      // array.
      r.put("pubKeyCredParams", new JSONArray()
          .put(new JSONObject().put("type", "public-key").put("alg", -7))
          .put(new JSONObject().put("type", "public-key").put("alg", -257)));
      // A required resident key makes the passkey discoverable, which is what lets get work with
      // an empty allowCredentials list; requireResidentKey repeats the same rule in the older
      // boolean form.
      r.put("authenticatorSelection", new JSONObject()
          .put("authenticatorAttachment", "platform")
          .put("residentKey", "required")
          .put("requireResidentKey", true)
          .put("userVerification", "required"));
      r.put("attestation", "none");
      // Milliseconds, so the system prompt is given two minutes.
      r.put("timeout", 120000);
      r.put("extensions", prfExt(prfSalt));
      requestJson = r.toString();
    } catch (JSONException e) {
      // JSONObject.put is declared to throw, so a failure while building rejects as bad arguments
      // before the credential manager is reached.
      call.reject("Bad request.", "BAD_ARGS", e);
      return;
    }

    CredentialManager manager = CredentialManager.create(getContext());
    CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(requestJson);
    // The current activity hosts the system sheet, and the callback runs on the main executor. The
    // new CancellationSignal is not kept, so nothing here can cancel the request once started.
    manager.createCredentialAsync(getActivity(), request, new CancellationSignal(),
        ContextCompat.getMainExecutor(getContext()),
        new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
          @Override
          public void onResult(CreateCredentialResponse response) {
            if (!(response instanceof CreatePublicKeyCredentialResponse)) {
              call.reject("Unexpected credential type.", "ERROR");
              return;
            }
            try {
              JSONObject out = new JSONObject(((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson());
              JSObject ret = new JSObject();
              // rawId is preferred and id is the fallback; if both are missing, credentialId is an
              // empty string rather than an error.
              ret.put("credentialId", out.optString("rawId", out.optString("id")));
              JSONObject prf = prfOut(out);
              if (prf != null) {
                // prfEnabled is set only when the provider reported it, and prf only when a
                // non-empty first output came back, so the caller must treat a missing key as not
                // reported.
                if (prf.has("enabled")) ret.put("prfEnabled", prf.optBoolean("enabled"));
                String first = prfFirst(prf);
                if (first != null) ret.put("prf", first);
              }
              call.resolve(ret);
            } catch (JSONException e) {
              call.reject("Bad response from the passkey provider.", "ERROR", e);
            }
          }

          @Override
          public void onError(CreateCredentialException e) {
            if (e instanceof CreateCredentialCancellationException) {
              call.reject("No passkey was made.", "CANCELLED");
            } else {
              // String.valueOf turns a null exception message into the text "null" instead of
              // throwing.
              call.reject(String.valueOf(e.getMessage()), "ERROR", e);
            }
          }
        });
  }

  @PluginMethod
  public void get(final PluginCall call) {
    final String rpId = call.getString("rpId");
    final String challenge = call.getString("challenge");
    final String prfSalt = call.getString("prfSalt");
    if (rpId == null || challenge == null || prfSalt == null) {
      call.reject("Missing arguments.", "BAD_ARGS");
      return;
    }

    final String requestJson;
    try {
      JSONObject r = new JSONObject();
      r.put("challenge", challenge);
      r.put("rpId", rpId);
      r.put("userVerification", "required");
      r.put("timeout", 120000);
      // An empty list lets the user pick any discoverable passkey for this rpId.
      JSONArray allowed = new JSONArray();
      // allowCredentials is optional and defaults to an empty list. Each entry becomes a
      // public-key descriptor, and an entry that cannot be read as a string lands in the catch
      // below as bad arguments.
      JSArray ids = call.getArray("allowCredentials", new JSArray());
      for (int i = 0; i < ids.length(); i++) {
        allowed.put(new JSONObject().put("type", "public-key").put("id", ids.getString(i)));
      }
      r.put("allowCredentials", allowed);
      r.put("extensions", prfExt(prfSalt));
      requestJson = r.toString();
    } catch (JSONException e) {
      call.reject("Bad request.", "BAD_ARGS", e);
      return;
    }

    GetCredentialRequest request = new GetCredentialRequest.Builder()
        .addCredentialOption(new GetPublicKeyCredentialOption(requestJson))
        .build();
    CredentialManager manager = CredentialManager.create(getContext());
    manager.getCredentialAsync(getActivity(), request, new CancellationSignal(),
        ContextCompat.getMainExecutor(getContext()),
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse response) {
            Credential credential = response.getCredential();
            if (!(credential instanceof PublicKeyCredential)) {
              call.reject("Unexpected credential type.", "ERROR");
              return;
            }
            try {
              JSONObject out = new JSONObject(((PublicKeyCredential) credential).getAuthenticationResponseJson());
              JSObject ret = new JSObject();
              ret.put("credentialId", out.optString("rawId", out.optString("id")));
              // Unlike create, no enabled flag is returned; prfFirst accepts the null that prfOut
              // gives when there are no extension results.
              String first = prfFirst(prfOut(out));
              if (first != null) ret.put("prf", first);
              call.resolve(ret);
            } catch (JSONException e) {
              call.reject("Bad response from the passkey provider.", "ERROR", e);
            }
          }

          @Override
          public void onError(GetCredentialException e) {
            if (e instanceof GetCredentialCancellationException) {
              call.reject("No passkey was chosen.", "CANCELLED");
            } else if (e instanceof NoCredentialException) {
              call.reject("No bWalletX passkey on this phone.", "NO_CREDENTIAL");
            } else {
              call.reject(String.valueOf(e.getMessage()), "ERROR", e);
            }
          }
        });
  }

  /**
   * Builds {"prf":{"eval":{"first":salt}}}, a single-input PRF request. create and get both send
   * it, so registration and sign-in ask for the output of the same caller-supplied salt.
   */
  private static JSONObject prfExt(String prfSalt) throws JSONException {
    return new JSONObject().put("prf", new JSONObject().put("eval", new JSONObject().put("first", prfSalt)));
  }

  /**
   * Returns clientExtensionResults.prf, or null when either level is absent or not an object.
   */
  private static JSONObject prfOut(JSONObject response) {
    JSONObject ce = response.optJSONObject("clientExtensionResults");
    return ce == null ? null : ce.optJSONObject("prf");
  }

  private static String prfFirst(JSONObject prf) {
    if (prf == null) return null;
    JSONObject results = prf.optJSONObject("results");
    if (results == null) return null;
    // An absent and an empty first both become null. For example, {"results":{"first":""}} and
    // {"results":{}} both give null, so callers only ever receive a non-empty output.
    String first = results.optString("first", "");
    return first.isEmpty() ? null : first;
  }
}
