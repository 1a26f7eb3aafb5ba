package fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A connected folder of an uploader service. Paths are lists of names under its base folder.
 */
public interface ZipFolder extends IInterface {
    /**
     * Paths are name lists from the base folder, e.g. {"a", "b"} is a/b.
     */
    boolean makeFolder(String[] path) throws RemoteException;

    ZipEntryIterator list(String[] path) throws RemoteException;

    /**
     * Delivers what was written since the last call (a mail is sent, a connection released) and
     * returns whether that worked. The folder stays usable: a later open connects again.
     */
    boolean disconnect() throws RemoteException;

    /**
     * Opens an entry; mode bits: 1 read, 2 write, 4 rewrite, 8 append. An empty path with mode 2
     * opens a named text value (setName), such as a mail's "subject" and "message".
     */
    ZipEntryStream open(String[] path, int mode) throws RemoteException;

    String[] getTraits() throws RemoteException;

    /**
     * Local binder: asBinder returns the object itself, so it works only within one process.
     */
    abstract class Stub extends Binder implements ZipFolder {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
