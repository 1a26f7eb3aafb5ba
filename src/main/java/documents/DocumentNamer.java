package documents;

import android.net.Uri;
import android.provider.DocumentsContract;

/** The name shown for a picked document tree: its document id (volume and folder). */
public class DocumentNamer {
    public String nameOf(Uri tree) {
        // Throws IllegalArgumentException for a Uri that is not a document tree.
        return DocumentsContract.getTreeDocumentId(tree);
    }
}
