package com.lorletix.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.RemoteException;

import com.lorletix.ovrmonitormetricsservice.MetricsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/** Each test leaves the client's static state unbound and enabled: every bind has its shutdown. */
@RunWith(RobolectricTestRunner.class)
public class OVRMetricsToolClientTest {
  private static final String DEFINITION = "{\"Metrics\":[{\"Name\":\"score\"}]}";
  private final Application app = RuntimeEnvironment.getApplication();

  /** Each test starts as a new process: no connection announced yet, no service version cached. */
  @Before
  public void newProcess() throws Exception {
    setStatic("sPid", -1);
    setStatic("sServiceVersion", -1);
  }

  /**
   * A null target reaches the private static int fields; renaming either field, or changing its
   * type from int, makes every test fail in newProcess.
   */
  private static void setStatic(String name, int value) throws Exception {
    Field field = OVRMetricsToolClient.class.getDeclaredField(name);
    field.setAccessible(true);
    field.setInt(null, value);
  }

  /**
   * Installs a working service, binds and idles the main looper so the connection is delivered,
   * then returns the service's record for this app; the caller owns the matching shutdown.
   */
  private MetricsService.App connect(MetricsService service) throws Exception {
    service.install(app, "1.34.0", 34);
    OVRMetricsToolClient.bind(app);
    ShadowLooper.idleMainLooper();
    return service.app(app.getPackageName());
  }

  @Test
  public void bindConnectsAndShutdownUnbinds() throws Exception {
    MetricsService.App received = connect(new MetricsService());
    assertEquals("", OVRMetricsToolClient.getError());
    assertTrue(received.connected);

    OVRMetricsToolClient.shutdown(app);
    assertEquals("Service not bound", OVRMetricsToolClient.getError());
    // One unbound connection shows that the shutdown matching the single bind released the
    // binding.
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
  }

  @Test
  public void definitionIsSentOnConnectionAndClearedOnLastShutdown() throws Exception {
    MetricsService service = new MetricsService().install(app, "1.34.0", 34);
    OVRMetricsToolClient.bind(app);
    // The call succeeds before the connection exists, yet the service gets nothing until the
    // looper runs, so the client holds the definition and sends it on connect.
    assertTrue(OVRMetricsToolClient.defineAppMetrics(app, DEFINITION));
    MetricsService.App received = service.app(app.getPackageName());
    assertNull(received.definition);

    ShadowLooper.idleMainLooper();
    assertEquals(DEFINITION, received.definition);
    OVRMetricsToolClient.shutdown(app);
    // The last shutdown replaces the definition with an empty metrics list.
    assertEquals("{\"Metrics\":[]}", received.definition);
  }

  @Test
  public void metricsEventAndDebugStringsReachService() throws Exception {
    MetricsService.App received = connect(new MetricsService());
    assertTrue(OVRMetricsToolClient.updateMetrics(app, "{\"score\":3}"));
    assertTrue(OVRMetricsToolClient.updateAppMetrics(app, "{\"event\":\"won\"}"));
    assertTrue(OVRMetricsToolClient.setOverlayDebugString(app, "level 2"));
    assertTrue(OVRMetricsToolClient.appendCsvDebugString(app, "a,1"));
    assertTrue(OVRMetricsToolClient.appendCsvDebugString(app, "b,2"));
    // Shutting down first is fine: the service's record for the package outlives the connection.
    OVRMetricsToolClient.shutdown(app);

    assertEquals("{\"score\":3}", received.metrics);
    assertEquals("{\"event\":\"won\"}", received.event);
    assertEquals("level 2", received.overlay);
    // CSV strings accumulate in order, while the other fields keep only the latest value.
    assertEquals(List.of("a,1", "b,2"), received.csv);
  }

  @Test
  public void latestEventIsReadBack() throws Exception {
    connect(new MetricsService());
    OVRMetricsToolClient.updateAppMetrics(app, "{\"event\":\"lost\"}");
    assertEquals("{\"event\":\"lost\"}", OVRMetricsToolClient.getLatestEventJson(app));
    OVRMetricsToolClient.shutdown(app);
  }

  @Test
  public void appVersionIsAFieldOfTheVersionName() throws Exception {
    new MetricsService().install(app, "1.34.0", 34);
    // Read from the installed package without any bind: for 1.34.0 the first call gives 1, the
    // second 34.
    assertEquals(1, OVRMetricsToolClient.getAppVersion(true, app));
    assertEquals(34, OVRMetricsToolClient.getAppVersion(false, app));
  }

  @Test
  public void missingOrTooOldServiceIsNotAvailable() throws Exception {
    // With no service installed, bind fails at once and getAppVersion returns -1.
    OVRMetricsToolClient.bind(app);
    assertEquals("Metrics service not available", OVRMetricsToolClient.getError());
    assertEquals(-1, OVRMetricsToolClient.getAppVersion(true, app));

    // Version 1.13.0 counts as unavailable, so bind leaves no connection registered.
    new MetricsService().install(app, "1.13.0", 13);
    assertFalse(OVRMetricsToolClient.isServiceAvailable(app));
    OVRMetricsToolClient.bind(app);
    assertEquals("Metrics service not available", OVRMetricsToolClient.getError());
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
  }

  @Test
  public void nestedBindsNeedAsManyShutdowns() throws Exception {
    connect(new MetricsService());
    OVRMetricsToolClient.bind(app);
    OVRMetricsToolClient.shutdown(app);
    // Two binds and one shutdown keep the binding with no error; only the second shutdown unbinds.
    assertEquals("", OVRMetricsToolClient.getError());
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

    OVRMetricsToolClient.shutdown(app);
    assertEquals("Service not bound", OVRMetricsToolClient.getError());
  }

  @Test
  public void failingServiceDisablesClientUntilLastShutdown() throws Exception {
    connect(new MetricsService() {
      @Override
      public boolean updateMetrics3(String packageName, String activityName, long time, String json)
          throws RemoteException {
        // This RemoteException makes the client unbind at once and return false from later calls,
        // before any shutdown.
        throw new RemoteException("service died");
      }
    });
    assertFalse(OVRMetricsToolClient.updateMetrics(app, "{}"));
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    assertFalse(OVRMetricsToolClient.setOverlayDebugString(app, "disabled"));
    OVRMetricsToolClient.shutdown(app);
    // After the last shutdown the client is enabled again, so this reports true although nothing
    // is bound.
    assertTrue(OVRMetricsToolClient.setOverlayDebugString(app, "enabled again"));

    connect(new MetricsService());
    // A fresh service that holds no event answers null, which the client records as an error and
    // which also disables later calls until shutdown.
    assertNull(OVRMetricsToolClient.getLatestEventJson(app));
    assertEquals("Unexpected null eventString from metrics service", OVRMetricsToolClient.getError());
    assertFalse(OVRMetricsToolClient.updateAppMetrics(app, "{}"));
    OVRMetricsToolClient.shutdown(app);
  }
}
