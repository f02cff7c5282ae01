package com.lorletix.metrics;

// Binder interface of the metrics service app (com.lorletix.ovrmonitormetricsservice), with the
// calls that OVRMetricsToolClient makes.
interface OVRMonitorMetricsServiceInterface {
  void onAppConnected(String packageName, String activityName);
  boolean defineAppMetrics(String packageName, String metricsJson);
  boolean updateMetrics3(String packageName, String activityName, long time, String metricsJson);
  boolean updateAppMetrics2(String packageName, String activityName, long time, String eventBundle);
  boolean setOverlayDebugString2(String packageName, String activityName, long time, String dbgStr);
  boolean appendCsvDebugString2(String packageName, String activityName, long time, String csvStr);
  String getLatestEventJson(String packageName);
}
