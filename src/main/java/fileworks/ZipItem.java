package fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** One listed entry of a folder. */
public interface ZipItem extends IInterface {
    void release() throws RemoteException;

    /**
     * Names from the folder's base, as in ZipFolder paths.
     */
    String[] getPath() throws RemoteException;

    boolean isFolder() throws RemoteException;

    /** In milliseconds. */
    long lastModified() throws RemoteException;

    /**
     * Mode bits as in ZipFolder.open.
     */
    ZipEntryStream open(int mode) throws RemoteException;

    void refresh() throws RemoteException;

    boolean remove() throws RemoteException;

    abstract class Stub extends Binder implements ZipItem {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
