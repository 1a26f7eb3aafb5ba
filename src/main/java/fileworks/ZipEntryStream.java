package fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** An open entry of a {@link ZipFolder}: a file, or a named text value. */
public interface ZipEntryStream extends IInterface {
    void close() throws RemoteException;

    /**
     * Names a text value opened through ZipFolder.open with an empty path and mode 2.
     */
    boolean setName(String name) throws RemoteException;

    int getStatus() throws RemoteException;

    /**
     * Reads into buffer from offset, at most length bytes.
     */
    int read(byte[] buffer, int offset, int length) throws RemoteException;

    /** The count written, or -1. */
    int write(byte[] buffer, int offset, int length) throws RemoteException;

    long getBytesTransferred() throws RemoteException;

    abstract class Stub extends Binder implements ZipEntryStream {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
