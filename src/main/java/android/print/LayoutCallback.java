/*
 * Carries one print job from layout to file. Once the adapter reports its layout, this opens
 * destination/filename through the printer and has the adapter write every page into that
 * descriptor. It then closes the descriptor and reports success, or a prefixed message such as
 * Layout failed: no pages, to the caller's callback.
 */
package android.print;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Receives the layout result of a `VuplexPdfPrinter.print` call, then has the adapter write all
 * pages into destination/filename and reports the outcome to the printer's callback.
 */
class LayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {
    private final VuplexPdfPrinter printer;
    private final PrintDocumentAdapter adapter;
    private final File destination;
    private final String filename;
    private final VuplexPdfPrinter.Callback callback;

    LayoutCallback(VuplexPdfPrinter printer, PrintDocumentAdapter adapter, File destination, String filename, VuplexPdfPrinter.Callback callback) {
        this.printer = printer;
        this.adapter = adapter;
        this.destination = destination;
        this.filename = filename;
        this.callback = callback;
    }

    @Override
    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        // A null descriptor means the file could not be opened, for example when a regular file
        // stands where the folder should be; the adapter is then never asked to write.
        final ParcelFileDescriptor descriptor = printer.createParcelFileDescriptor(destination, filename);
        if (descriptor == null) {
            callback.onFailure("Failed to open " + new File(destination, filename));
            return;
        }
        // The cancellation signal passed is null, so an adapter that reads it gets null.
        adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, descriptor, null, new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                // The descriptor is released before the caller hears of success.
                close(descriptor);
                callback.onSuccess();
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                close(descriptor);
                callback.onFailure("Write failed: " + error);
            }
        });
    }

    @Override
    public void onLayoutFailed(CharSequence error) {
        callback.onFailure("Layout failed: " + error);
    }

    /**
     * Close errors are only logged and never change the outcome already reported.
     */
    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (final IOException e) {
            Log.e(VuplexPdfPrinter.TAG, "Failed to close ParcelFileDescriptor", e);
        }
    }
}
