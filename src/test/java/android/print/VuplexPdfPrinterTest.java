/*
 * Drives VuplexPdfPrinter end to end with the example's DocumentAdapter, writing into a JUnit
 * temporary folder. One test checks that a missing folder path is created and that a second print
 * replaces the file. The other checks that layout, write and open failures each reach onFailure
 * with their own message.
 */
package android.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.lorletix.example.Example.DocumentAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VuplexPdfPrinterTest {
  /**
   * Deleted after each test, so every test starts from an empty root.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private final VuplexPdfPrinter printer = new VuplexPdfPrinter(new PrintAttributes.Builder()
      .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());

  /** Records what the printer reports: "success" or the failure message. */
  private static class Result implements VuplexPdfPrinter.Callback {
    String outcome;

    @Override
    public void onSuccess() {
      outcome = "success";
    }

    @Override
    public void onFailure(String errorMessage) {
      outcome = errorMessage;
    }
  }

  /**
   * Reads the outcome right after print returns, which works because these adapters call back
   * synchronously; an outcome never reported stays null.
   */
  private String print(PrintDocumentAdapter adapter, File destination) {
    Result result = new Result();
    printer.print(adapter, destination, "out.pdf", result);
    return result.outcome;
  }

  @Test
  public void printsDocumentIntoNewFolder() throws Exception {
    File destination = new File(temp.getRoot(), "new/folder");
    assertEquals("success", print(new DocumentAdapter("%PDF-1.4 document"), destination));
    assertEquals("%PDF-1.4 document", Files.readString(new File(destination, "out.pdf").toPath()));

    // The second text is shorter, 12 characters against 17, so the exact match shows the old file
    // was truncated, not partly overwritten.
    assertEquals("success", print(new DocumentAdapter("%PDF-1.4 new"), destination));
    assertEquals("%PDF-1.4 new", Files.readString(new File(destination, "out.pdf").toPath()));
  }

  @Test
  public void layoutWriteAndOpenFailuresEndInOnFailure() throws Exception {
    PrintDocumentAdapter layoutFails = new DocumentAdapter("") {
      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
          CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFailed("no pages");
      }
    };
    assertEquals("Layout failed: no pages", print(layoutFails, temp.getRoot()));

    PrintDocumentAdapter writeFails = new DocumentAdapter("") {
      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
          CancellationSignal cancellationSignal, WriteResultCallback callback) {
        callback.onWriteFailed("disk full");
      }
    };
    assertEquals("Write failed: disk full", print(writeFails, temp.getRoot()));

    // newFile creates regular as a plain file, so regular/folder cannot become a directory and
    // opening out.pdf there fails.
    File underRegularFile = new File(temp.newFile("regular"), "folder");
    String outcome = print(new DocumentAdapter("document"), underRegularFile);
    // Only the prefix is checked because the message goes on with the temporary path; outcome
    // doubles as the assertion message.
    assertTrue(outcome, outcome.startsWith("Failed to open "));
  }
}
