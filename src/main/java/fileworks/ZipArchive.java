package fileworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of an uploader service (what its onBind returns): connect opens a folder
 * on the place that the settings token describes.
 */
public interface ZipArchive extends IInterface {
    /** The folder on the place the token describes, or null (bad token, another type, no connection). */
    ZipFolder connect(String token) throws RemoteException;

    /**
     * In-process only: the Stub has no transact handling and no proxy.
     */
    abstract class Stub extends Binder implements ZipArchive {
        static final String DESCRIPTOR = "fileworks.ZipArchive";

        public Stub() {
            // This registration makes queryLocalInterface return this object.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's own object: client and service run in one process here. */
        public static ZipArchive asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface, so it gives null, as does a
            // null binder.
            return local instanceof ZipArchive ? (ZipArchive) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
