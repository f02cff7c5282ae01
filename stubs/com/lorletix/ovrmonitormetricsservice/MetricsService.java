/*
 * Stand-in for the metrics service app (com.lorletix.ovrmonitormetricsservice/.MetricsService),
 * which can't be had here. It keeps, per package, what the client sends, and answers from that.
 * install() puts it on the Robolectric device the way the app would be on a phone.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsService extends OVRMonitorMetricsServiceInterface.Stub {
  public static final String PACKAGE = "com.lorletix.ovrmonitormetricsservice";

  /** What one package has sent. */
  public static class App {
    public boolean connected;
    public String definition;
    public String metrics;
    public String overlay;
    public String event;
    public final List<String> csv = new ArrayList<>();
  }

  private final Map<String, App> apps = new HashMap<>();

  public App app(String packageName) {
    return apps.computeIfAbsent(packageName, name -> new App());
  }

  /** Installs the package with its version, makes the service resolve and hands out this binder. */
  public MetricsService install(Application application, String versionName, int versionCode)
      throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionName = versionName;
    info.versionCode = versionCode;
    ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
    packageManager.installPackage(info);
    ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".MetricsService");
    packageManager.addServiceIfNotPresent(component);
    packageManager.addIntentFilterForService(component, new IntentFilter());
    shadowOf(application).setComponentNameAndServiceForBindService(component, this);
    return this;
  }

  @Override
  public void onAppConnected(String packageName, String activityName) {
    app(packageName).connected = true;
  }

  @Override
  public boolean defineAppMetrics(String packageName, String metricsJson) {
    app(packageName).definition = metricsJson;
    return true;
  }

  @Override
  public boolean updateMetrics3(String packageName, String activityName, long time, String metricsJson)
      throws RemoteException {
    app(packageName).metrics = metricsJson;
    return true;
  }

  @Override
  public boolean updateAppMetrics2(String packageName, String activityName, long time, String eventBundle) {
    app(packageName).event = eventBundle;
    return true;
  }

  @Override
  public boolean setOverlayDebugString2(String packageName, String activityName, long time, String dbgStr) {
    app(packageName).overlay = dbgStr;
    return true;
  }

  @Override
  public boolean appendCsvDebugString2(String packageName, String activityName, long time, String csvStr) {
    return app(packageName).csv.add(csvStr);
  }

  @Override
  public String getLatestEventJson(String packageName) {
    return app(packageName).event;
  }
}
