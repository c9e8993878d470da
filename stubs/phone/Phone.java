/*
 * Stand-in for what Robolectric's phone lacks: a WebView package, its ServiceWorkerController and a
 * passkey provider, registered the way a provider library does.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

public final class Phone {
  private Phone() {}

  public static void setUp() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "131.0.6778.39";
    ShadowWebView.setCurrentWebViewPackage(webView);

    // Without the framework's credential service, androidx.credentials asks the provider that a
    // service of the app names.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    Context context = RuntimeEnvironment.getApplication();
    ServiceInfo service = new ServiceInfo();
    service.packageName = context.getPackageName();
    service.name = PasskeyProvider.class.getName();
    service.metaData = new Bundle();
    service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasskeyProvider.class.getName());
    shadowOf(context.getPackageManager()).addOrUpdateService(service);
  }

  /** The WebView's service workers: no page runs in Robolectric's WebView, so none asks. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          // Null in this stub, where Android's controller returns the service workers' settings
          // object.
          return null;
        }

        // Drops the client, where Android's controller has it handle the service workers'
        // requests.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
