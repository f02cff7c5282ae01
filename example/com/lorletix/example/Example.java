/*
 * The embedding app's part, run under Robolectric: it installs the metrics service stand-in,
 * follows OVRMetricsToolClient's recipe, then prints a short document to a PDF file.
 * Run: mvn -q test -Dtest=Example
 */
package com.lorletix.example;

import android.app.Application;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.VuplexPdfPrinter;

import com.lorletix.metrics.OVRMetricsToolClient;
import com.lorletix.ovrmonitormetricsservice.MetricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs as a JUnit test so that Robolectric supplies the package manager and service binding on a
 * plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Declares one metric, enemies, ranging 0 to 50; the updates below send 12 and then 7, both
   * inside that range.
   */
  static final String METRICS_DEFINITION =
      "{\"Metrics\":[{\"Name\":\"enemies\",\"DisplayName\":\"Enemies\",\"Min\":0,\"Max\":50}]}";

  /**
   * A one-page A4 PDF (595 by 842 points) showing one line of 24 point Helvetica at 72, 760; its
   * Length of 53 is exactly the byte count of the BT to ET content line, so editing that text
   * means recounting it.
   */
  static final String DOCUMENT = "%PDF-1.4\n"
      + "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
      + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
      + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R"
      + "/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>>endobj\n"
      + "4 0 obj<</Length 53>>stream\nBT /F1 24 Tf 72 760 Td (Printed by the example) Tj ET\nendstream endobj\n"
      + "trailer<</Root 1 0 R>>\n%%EOF\n";

  /** Lays out a one-page document and writes its bytes into the descriptor it is given. */
  public static class DocumentAdapter extends PrintDocumentAdapter {
    private final byte[] document;

    public DocumentAdapter(String document) {
      this.document = document.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
        CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
      // Always reports one page and a changed layout, ignoring the attributes and the cancellation
      // signal, and calls back before returning.
      callback.onLayoutFinished(new PrintDocumentInfo.Builder("document.pdf").setPageCount(1).build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
        CancellationSignal cancellationSignal, WriteResultCallback callback) {
      try {
        // Writes the whole document whatever pages are asked for; LayoutCallback closes the
        // descriptor after onWriteFinished.
        new FileOutputStream(destination.getFileDescriptor()).write(document);
        callback.onWriteFinished(pages);
      } catch (IOException e) {
        callback.onWriteFailed(e.getMessage());
      }
    }
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Installing comes before bind, since with no service present bind only records Metrics
    // service not available.
    MetricsService service = new MetricsService().install(app, "1.34.0", 34);

    OVRMetricsToolClient.bind(app);
    // Robolectric delivers the service connection on the main looper, so only after idling is the
    // client connected and getError empty.
    ShadowLooper.idleMainLooper();
    System.out.println("bind, getError(): \"" + OVRMetricsToolClient.getError() + "\"");
    System.out.println("defineAppMetrics: " + OVRMetricsToolClient.defineAppMetrics(app, METRICS_DEFINITION));
    System.out.println("updateMetrics: " + OVRMetricsToolClient.updateMetrics(app, "{\"enemies\":12}"));
    // Replaces the earlier value, so the service ends up holding {"enemies":7}.
    System.out.println("updateMetrics: " + OVRMetricsToolClient.updateMetrics(app, "{\"enemies\":7}"));
    System.out.println("setOverlayDebugString: " + OVRMetricsToolClient.setOverlayDebugString(app, "wave 3"));
    System.out.println("appendCsvDebugString: " + OVRMetricsToolClient.appendCsvDebugString(app, "wave,3"));
    System.out.println("updateAppMetrics: " + OVRMetricsToolClient.updateAppMetrics(app, "{\"event\":\"wave_cleared\"}"));
    System.out.println("getLatestEventJson: " + OVRMetricsToolClient.getLatestEventJson(app));
    // For the installed version name 1.34.0 the two calls give 1 and 34, so this prints 1.34.
    System.out.println("service version: " + OVRMetricsToolClient.getAppVersion(true, app)
        + "." + OVRMetricsToolClient.getAppVersion(false, app));
    MetricsService.App received = service.app(app.getPackageName());
    System.out.println("service received: connected=" + received.connected + ", definition=" + received.definition
        + ", metrics=" + received.metrics + ", overlay=" + received.overlay + ", csv=" + received.csv
        + ", event=" + received.event);
    // The single bind needs a single shutdown; afterwards the stored definition is {"Metrics":[]}
    // and getError reports Service not bound.
    OVRMetricsToolClient.shutdown(app);
    System.out.println("shutdown, definition now " + received.definition + ", getError(): \""
        + OVRMetricsToolClient.getError() + "\"");

    // nanoTime gives a new folder each run; it does not exist yet and the printer creates it.
    File folder = new File(System.getProperty("java.io.tmpdir"), "vuplex-example-" + System.nanoTime());
    File file = new File(folder, "example.pdf");
    // DocumentAdapter ignores these attributes, so they do not change the bytes written.
    PrintAttributes attributes = new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build();
    // The layout and write callbacks run before print returns, so onSuccess sees the finished file
    // and its full length.
    new VuplexPdfPrinter(attributes).print(new DocumentAdapter(DOCUMENT), folder, file.getName(),
        new VuplexPdfPrinter.Callback() {
          @Override
          public void onSuccess() {
            System.out.println("print: onSuccess, " + file + " (" + file.length() + " bytes)");
          }

          @Override
          public void onFailure(String errorMessage) {
            System.out.println("print: onFailure, " + errorMessage);
          }
        });
  }
}
