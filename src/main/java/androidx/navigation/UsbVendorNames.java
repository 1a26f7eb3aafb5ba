package androidx.navigation;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * USB vendor names by vendor ID, for the camera list ("USB camera by $VENDOR"); an unknown vendor
 * is shown as its ID in hex.
 */
public final class UsbVendorNames {
    /**
     * Filled once in the static block; vendorName only reads from it.
     */
    static final Map<Integer, String> VENDORS = new HashMap<>();

    static {
        VENDORS.put(0x046d, "Logitech");
        VENDORS.put(0x045e, "Microsoft");
        VENDORS.put(0x041e, "Creative");
        VENDORS.put(0x05a3, "ARC International");
        VENDORS.put(0x0c45, "Microdia");
        VENDORS.put(0x1bcf, "Sunplus");
        VENDORS.put(0x04f2, "Chicony");
        VENDORS.put(0x0bda, "Realtek");
        VENDORS.put(0x05ac, "Apple");
        VENDORS.put(0x1e4e, "Cubeternet");
    }

    public final Context context;

    public UsbVendorNames(Context context) {
        this.context = context;
    }

    public String vendorName(int vendorId) {
        String name = VENDORS.get(vendorId);
        // An unknown ID becomes at least four lowercase hex digits, e.g. 4660 gives "1234".
        // Locale.US keeps the digits ASCII.
        return name != null ? name : String.format(Locale.US, "%04x", vendorId);
    }
}
