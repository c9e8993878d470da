/*
 * Stand-in for the phone's passkey provider (a sign-in service). Its passkeys live in memory while the
 * process runs; a PRF value is HMAC-SHA-256 of the salt, keyed with the passkey's secret.
 */
package phone;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasskeyProvider implements CredentialProvider {
  /** The user declines every prompt while this is set. */
  public static volatile boolean userDeclines;

  private record Passkey(String rpId, String id, byte[] secret) {}

  private static final List<Passkey> PASSKEYS = new ArrayList<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  public PasskeyProvider(Context context) {}

  @Override
  public boolean isAvailableOnDevice() {
    // Always true in this stub, whatever the device, where a real provider reports whether it can
    // serve this device.
    return true;
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    try {
      JSONObject r = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
      String rpId = r.getJSONObject("rp").optString("id");
      String missing = r.optString("challenge").isEmpty() ? "challenge"
          : rpId.isEmpty() ? "rp.id" : r.getJSONObject("user").optString("id").isEmpty() ? "user.id" : null;
      CreateCredentialException error = missing != null
          ? new CreateCredentialUnknownException("The request has no " + missing + ".")
          : userDeclines ? new CreateCredentialCancellationException() : null;
      if (error != null) {
        executor.execute(() -> callback.onError(error));
        return;
      }
      Passkey key = new Passkey(rpId, base64url(random(16)), random(32));
      PASSKEYS.add(key);
      String json = response(key, r, true);
      executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
    } catch (JSONException | GeneralSecurityException e) {
      executor.execute(() -> callback.onError(new CreateCredentialUnknownException(e.getMessage())));
    }
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    try {
      JSONObject r = new JSONObject(((GetPublicKeyCredentialOption) request.getCredentialOptions().get(0)).getRequestJson());
      JSONArray allowed = r.getJSONArray("allowCredentials");
      Passkey found = null;
      for (Passkey key : PASSKEYS) {
        boolean named = allowed.length() == 0;
        for (int i = 0; i < allowed.length(); i++) named |= key.id.equals(allowed.getJSONObject(i).optString("id"));
        // The newest passkey wins.
        if (named && key.rpId.equals(r.getString("rpId"))) found = key;
      }
      if (found == null) {
        executor.execute(() -> callback.onError(new NoCredentialException("No passkey for this request.")));
      } else if (userDeclines) {
        executor.execute(() -> callback.onError(new GetCredentialCancellationException()));
      } else {
        String json = response(found, r, false);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
      }
    } catch (JSONException | GeneralSecurityException e) {
      executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.getMessage())));
    }
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
      Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
    executor.execute(() -> callback.onResult(null));
  }

  /** The registration or authentication JSON, with the PRF results when the request asked for them. */
  private static String response(Passkey key, JSONObject request, boolean created)
      throws JSONException, GeneralSecurityException {
    JSONObject extensions = new JSONObject();
    JSONObject asked = request.optJSONObject("extensions");
    asked = asked == null ? null : asked.optJSONObject("prf");
    asked = asked == null ? null : asked.optJSONObject("eval");
    if (asked != null && asked.has("first")) {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.secret, "HmacSHA256"));
      // Hashes the salt's UTF-8 text as given, where WebAuthn PRF decodes the base64url salt and
      // first hashes it with a fixed prefix; only the rule that equal salts give equal results
      // carries over.
      String first = base64url(mac.doFinal(asked.getString("first").getBytes(StandardCharsets.UTF_8)));
      JSONObject prf = new JSONObject().put("results", new JSONObject().put("first", first));
      extensions.put("prf", created ? prf.put("enabled", true) : prf);
    }
    // The reply has no response member with attestation, client data or signature, unlike a real
    // registration or authentication response.
    return new JSONObject().put("id", key.id).put("rawId", key.id).put("type", "public-key")
        .put("clientExtensionResults", extensions).toString();
  }

  private static byte[] random(int size) {
    byte[] bytes = new byte[size];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static String base64url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
