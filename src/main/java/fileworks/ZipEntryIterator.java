package fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The entries of a listed folder. */
public interface ZipEntryIterator extends IInterface {
    /** The next entry, null at the end. */
    ZipItem next() throws RemoteException;

    void close() throws RemoteException;

    /**
     * asBinder returns the object itself; it is usable only within this process.
     */
    abstract class Stub extends Binder implements ZipEntryIterator {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
