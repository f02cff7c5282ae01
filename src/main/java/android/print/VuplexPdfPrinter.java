package android.print;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * Uses Android's PrintDocumentAdapter to print a document to a PDF file. */
public class VuplexPdfPrinter {
    static final String TAG = VuplexPdfPrinter.class.getSimpleName();
    private final PrintAttributes attributes;
    public interface Callback {
        public void onSuccess();
        public void onFailure(String errorMessage);
    }
    /** 
     * Constructs a new `VuplexPdfPrinter`.
     */
    public VuplexPdfPrinter(PrintAttributes attributes) {
        this.attributes = attributes;
    }
    /**
     * Returns null when the file cannot be created or opened, after logging the cause, so callers
     * must check for null before using the descriptor.
     */
    final ParcelFileDescriptor createParcelFileDescriptor(final File destination, final String filename) {
        if (!destination.exists()) {
            destination.mkdirs();
        }
        // Create the destination file and open it in read & write mode.
        final File file = new File(destination, filename);
        try {
            // An existing file is truncated, so no bytes of an earlier, longer print remain.
            file.createNewFile();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (final Exception e) {
            Log.e(TAG, "Failed to open ParcelFileDescriptor", e);
            return null;
        }
    }
    public void print(final PrintDocumentAdapter adapter, final File destination, final String filename, final Callback callback) {
        // Only the layout step starts here, with null old attributes, cancellation signal and
        // extras.
        adapter.onLayout(null, attributes, null, new LayoutCallback(this, adapter, destination, filename, callback), null);
    }
}
