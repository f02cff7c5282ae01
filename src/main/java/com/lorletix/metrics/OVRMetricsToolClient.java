package com.lorletix.metrics;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Client interface for interacting with the Oculus Metrics Tool.
 *
 * <p>A simple use case would be to call {@link #bind(Context)}, {@link #defineAppMetrics(Context, String)}, {@link
 * #updateMetrics(Context, String)}, {@link #setOverlayDebugString(Context, String)}, {@link
 * #appendCsvDebugString(Context, String)}, {@link #shutdown(Context)} in sequence in the order in which they appear.
 */
public class OVRMetricsToolClient {

  private static final String TAG = OVRMetricsToolClient.class.getSimpleName();
  private static final String ERROR_SERVICE_NOT_BOUND = "Service not bound";
  private static final String EMPTY_METRICS_DEFINITION = "{\"Metrics\":[]}";
  private static String sAppMetricsDefJson = EMPTY_METRICS_DEFINITION;
  private static final int INVALID_PID = -1;

  private static OVRMonitorMetricsServiceInterface sServiceInterface;
  private static String sServiceError = ERROR_SERVICE_NOT_BOUND;
  private static String sPackageName;
  private static String sActivityName;
  private static int sPid = INVALID_PID;
  /**
   * Counts bind calls not yet matched by shutdown. Only the step from 0 to 1 binds, and only the
   * step from 1 to 0 unbinds.
   */
  private static int sServiceRefCount;
  /**
   * True only between a successful bindService and the next unbind, so unbindService is never
   * called without a live binding.
   */
  private static boolean shouldUnbindFromService;

  // Most of the APIs will be ignored when sServiceEnabled is false
  private static boolean sServiceEnabled = true;

  /**
   * -1 means the version is unknown. isServiceAvailable queries the package manager only while it
   * is -1, and shutdown resets it.
   */
  private static int sServiceVersion = -1;
  private static final int MINIMUM_METRICS_SERVICE_VERSION = 14;

  private static final Object sMutex = new Object();

  private static boolean sHasAppMetrics;

  private static final String METRICS_SERVICE_NAME =
      "com.lorletix.ovrmonitormetricsservice";

  private static final String METRICS_SERVICE_ACTIVITY_NAME = "MetricsService";

  private static final String METRICS_SERVICE_ACTIVITY_FULL_NAME =
      METRICS_SERVICE_NAME + "." + METRICS_SERVICE_ACTIVITY_NAME;

  private static final Intent METRICS_SERVICE_BINDING_INTENT = getMetricsServiceBindingIntent();

  private static Intent getMetricsServiceBindingIntent() {
    ComponentName cn = new ComponentName(METRICS_SERVICE_NAME,
                                         METRICS_SERVICE_ACTIVITY_FULL_NAME);
    Intent i = new Intent();
    i.setComponent(cn);
    return i;
  }

  private static final ServiceConnection sServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        synchronized (sMutex) {
          if (sServiceInterface != null) {
            return; // already connected to service
          }

          Log.d(TAG, "Connected to metrics service from " + sPackageName + "/"
                + sActivityName);
          sServiceInterface = OVRMonitorMetricsServiceInterface.Stub.asInterface(service);
          if (sServiceInterface == null) {
            sServiceError = "Failed to connect to service";
            Log.e(TAG, sServiceError);
            return;
          }

          // sPid is never reset, so onAppConnected is sent only on the first connection in this
          // process, not after a rebind.
          if (sPid == INVALID_PID) {
            sPid = android.os.Process.myPid();
            try {
              sServiceInterface.onAppConnected(sPackageName, sActivityName);
            } catch (Exception e) {
              // Failures of onAppConnected are ignored.
            }
          }

          // An empty error marks a healthy connection. Disconnect and unbind only overwrite the
          // error while it is empty, so an earlier failure message is kept.
          sServiceError = "";

          // if the application already defined metrics,
          // send that definition to the service now
          if (sHasAppMetrics && sPackageName != null) {
            // Replays a definition stored by the public defineAppMetrics before the asynchronous
            // connection arrived. sMutex is reentrant, so the nested lock is fine.
            defineAppMetrics(sPackageName, sAppMetricsDefJson);
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        synchronized (sMutex) {
          Log.d(TAG, "Disconnected from metrics service for " + (sPackageName != null ? sPackageName : ""));
          sServiceInterface = null;

          if (sServiceError.equals("")) {
            sServiceError = "Service disconnected";
          }
        }
      }
    };

  /**
   * Picks the first dot-separated field of versionName when major is true, else the second. For
   * example "1.34.0" gives 1 or 34. Returns -1 if the package is missing or has too few fields. A
   * non-numeric field throws NumberFormatException out of this method.
   */
  public static int getAppVersion(boolean major, Context context) {
    int metricsVersion = -1;
    PackageInfo packageInfo;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(
          METRICS_SERVICE_NAME, PackageManager.GET_META_DATA);
      if (packageInfo != null) {
        final int kMajorVersionIdx = 0;
        final int kMinorVersionIdx = 1;
        int idx = kMajorVersionIdx;
        if (!major) {
          idx = kMinorVersionIdx;
        }

        String[] versionElements =
            packageInfo.versionName.split("\\.");
        if (versionElements.length > idx) {
          metricsVersion = Integer.parseInt(versionElements[idx]);
        } else {
          Log.e(TAG, "Failed to get OVRMetricsTool version -- unknown version format: " +
                packageInfo.versionName);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to get OVRMetricsTool version: ", e);
    }

    return metricsVersion;
  }

  private static boolean isServiceBound() {
    synchronized (sMutex) {
      return sServiceInterface != null;
    }
  }

  // Send app metrics event data to the metrics service, if this client
  // is connected to it.
  //
  // Returns true if the data was successfully sent to the service, false if not.
  public static boolean updateAppMetrics(Context context, final String eventBundle) {
    synchronized (sMutex) {
      // Starts as sServiceEnabled, so while enabled but not yet connected this returns true
      // without sending anything. The other senders follow the same rule.
      boolean success = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          success = sServiceInterface.updateAppMetrics2(
              sPackageName, sActivityName, new Date().getTime(), eventBundle);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't call updateAppMetrics from metrics service";
          Log.e(TAG, sServiceError, e);
          // Any remote failure disables all calls until shutdown releases the last reference and
          // re-enables the client.
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't call updateAppMetrics from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }

        if (!sServiceEnabled) {
          // the service failed, so release the binding
          unbind(context);
          success = false;
        }
      }

      return success;
    }
  }

  // Send a message with a string formatted in JSON which describes the metrics of the app.
  //
  // Returns true if the metrics definition was successfully sent, false if not.
  public static boolean defineAppMetrics(Context context, String metricsDefinition) {
    synchronized (sMutex) {
      boolean success = true;
      // Stored even when not bound, so onServiceConnected can send it once the connection arrives.
      sHasAppMetrics = true;
      sAppMetricsDefJson = metricsDefinition;

      if (isServiceBound()) {
        // Uses the package of the given context, not the sPackageName captured at bind.
        success = defineAppMetrics(context.getPackageName(),
                                   metricsDefinition);
      }

      return success;
    }
  }

  private static boolean defineAppMetrics(String packageName,
                                          String metricsJson) {
    Log.d(TAG, "defineAppMetrics with json " + metricsJson);

    synchronized (sMutex) {
      boolean success = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          success = sServiceInterface.defineAppMetrics(packageName,
                                                       metricsJson);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't call defineAppMetrics from metrics service";

          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't call defineAppMetrics from metrics service";

          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }

        if (!sServiceEnabled && sPackageName != null) {
          // The binding is kept here; the application is expected to unbind.
          Log.w(TAG, "Service disabled, unbind should be called by the application");
        }
      } else {
        Log.w(TAG,
              "defineAppMetrics() failed. " +
              "sServiceEnabled is " +
              sServiceEnabled +
              (sServiceInterface == null ? ", sServiceInterface is null" : ""));
      }
      return success;
    }
  }

  // Send a debug string for the overlay to the Metrics Tool connected
  // to this client.
  //
  // Returns true if the debug string was successfully sent, false if not.
  public static boolean setOverlayDebugString(Context context, String dbgStr) {
    synchronized (sMutex) {
      boolean success = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          success = sServiceInterface.setOverlayDebugString2(
              sPackageName, sActivityName, new Date().getTime(),
              dbgStr);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't send debug string to metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't send debug string to metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }

        if (!sServiceEnabled) {
          // the service failed, so release the binding
          unbind(context);
          success = false;
        }
      }
      return success;
    }
  }

  // Send a CSV debug string to the Metrics Tool connected
  // to this client.
  //
  // Returns true if the debug string was successfully sent, false if not.
  public static boolean appendCsvDebugString(Context context, String csvStr) {
    synchronized (sMutex) {
      boolean success = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          success = sServiceInterface.appendCsvDebugString2(
              sPackageName, sActivityName, new Date().getTime(),
              csvStr);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't send debug string to metrics service";

          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't send debug string to metrics service";

          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }

        if (!sServiceEnabled) {
          // the service failed, so release the binding
          unbind(context);
          success = false;
        }
      }
      return success;
    }
  }

  public static boolean updateMetrics(Context context,
                                      final String metricsJson) {
    synchronized (sMutex) {
      boolean success = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          success = sServiceInterface.updateMetrics3(
              sPackageName, sActivityName, new Date().getTime(), metricsJson);
        } catch (RemoteException e) {
          // This sender logs at debug level and leaves sServiceError unchanged on failure.
          Log.d(TAG, "RemoteException, Can't send updated metrics to metrics service: ", e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          Log.d(TAG, "SecurityException, Can't send updated metrics to metrics service: ", e);
          sServiceEnabled = false;
        }

        if (!sServiceEnabled) {
          // the service failed, so release the binding
          unbind(context);
          success = false;
        }
      }

      return success;
    }
  }

  /**
   * Retrieves the latest event JSON for this package from the service,
   * if this client is currently connected to it.
   *
   * Returns null if unsuccessful retrieving the event.
   */
  public static String getLatestEventJson(Context context) {
    synchronized (sMutex) {
      String jsonData = null;
      // Also returns null when disabled or not connected.
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          jsonData = sServiceInterface.getLatestEventJson(context.getPackageName());
          if (jsonData == null) {
            sServiceError = "Unexpected null eventString from metrics service";
            Log.e(TAG, sServiceError);
            // A null reply is treated like a remote failure and disables the client.
            sServiceEnabled = false;
          }
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't get latest event from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't get latest event from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }

        if (!sServiceEnabled) {
          // the service failed, so release the binding
          unbind(context);
        }
      }
      return jsonData;
    }
  }

  /**
   * Read without sMutex. Empty while connected with no failure, otherwise the most recent error
   * message.
   */
  public static String getError() {
    return sServiceError;
  }

  // A short recipe to use this client:
  // 1) Call bind to bind the metrics service
  // 2) Call defineAppMetrics to provide the metrics definition
  // 3) Call updateMetrics whenever there are updated metrics to send
  // 4) If debug strings are used, call setOverlayDebugString and/or appendCsvDebugString
  // 5) Call shutdown to release any service binding when finished using the interface

  public static void bind(Context context) {
    synchronized (sMutex) {
      sServiceRefCount += 1;
      // Later nested binds only raise the count and reuse the existing binding.
      if (sServiceRefCount == 1) {
        // First, check to see if service exists on the device.
        if (!isServiceAvailable(context)) {
          sServiceError = "Metrics service not available";
          // Undoes the increment so that a later bind tries again.
          sServiceRefCount--;
          return;
        }
        sPackageName = context.getPackageName();
        // Null when the context is not an Activity.
        sActivityName = getActivityName(context);

        Log.d(TAG, "Try binding to metrics service");
        // The connection arrives later through sServiceConnection. Until then the senders return
        // without sending.
        shouldUnbindFromService = context.bindService(
            METRICS_SERVICE_BINDING_INTENT, sServiceConnection,
            Context.BIND_AUTO_CREATE);
        if (!shouldUnbindFromService) {
          sServiceRefCount--;
          sServiceError = "Failed to bind to service";
        }
      }
    }
  }

  public static void shutdown(Context context) {
    synchronized (sMutex) {
      // An unmatched shutdown is ignored, so the count never goes below zero.
      if (sServiceRefCount <= 0) {
        // Not expected
        return;
      }
      sServiceRefCount--;

      if (sServiceRefCount == 0) {
        Log.d(TAG, "shutdown");
        unbind(context);

        // Reset service and version
        sServiceVersion = -1;
        // Re-enabled so the next first bind starts fresh after an earlier failure.
        sServiceEnabled = true;
      }
    }
  }

  private static void unbind(Context context) {
    synchronized (sMutex) {
      // Unbind from metrics service if necessary
      // so we don't leak it.
      if (shouldUnbindFromService) {
        Log.d(TAG, "unbind from metrics service");

        // Clear the app metrics definition before unbinding.
        if (sHasAppMetrics) {
          // Sent while still bound. sHasAppMetrics and the stored JSON are kept, so a later
          // connection sends the definition again.
          defineAppMetrics(context.getPackageName(), EMPTY_METRICS_DEFINITION);
        }
        // Android does not call onServiceDisconnected for an explicit unbind, so the connection
        // fields are cleared here directly.
        context.unbindService(sServiceConnection);
        shouldUnbindFromService = false;
        sServiceInterface = null;
        sPackageName = null;
        sActivityName = null;

        if (sServiceError.equals("")) {
          sServiceError = ERROR_SERVICE_NOT_BOUND;
        }
      }
    }
  }

  private static String getActivityName(Context context) {
    // Only an Activity context has an activity name to report.
    if (context instanceof Activity)
      return ((Activity)context).getLocalClassName();
    return null;
  }

  /**
   * This function may call into package manager, which is expensive.
   * So this should not be called every frame if possible
   */
  public static boolean isServiceAvailable(Context ctx) {
    return isServiceAvailable(ctx, MINIMUM_METRICS_SERVICE_VERSION);
  }

  public static boolean isServiceAvailable(Context ctx, int expectedVersion) {
    // Not guarded by sMutex. Once a version is cached, later package changes go unseen until
    // shutdown resets it.
    if (sServiceVersion == -1) {
      // Only query the package manager while the version is unknown,
      // as it is expensive to call package manager
      List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(
          METRICS_SERVICE_BINDING_INTENT, 0);

      // If nothing resolves the service intent, the version stays -1 and the next call queries
      // again.
      if (list == null || list.isEmpty())
        return false;

      try {
        PackageInfo packageInfo =
            ctx.getPackageManager().getPackageInfo(METRICS_SERVICE_NAME,
                                                   PackageManager.GET_META_DATA);
        if (packageInfo != null) {
          // With the default minimum of 14, a version code of 13 makes this return false.
          sServiceVersion = packageInfo.versionCode;
          Log.d(TAG, "Metrics service version: " + sServiceVersion);
        }
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(TAG, "Failed to get OVRMetricsTool package info: ", e);
      }
    }

    return (sServiceVersion >= expectedVersion);
  }
}
