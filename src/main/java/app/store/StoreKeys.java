/*
 * String constants used as field keys for stored records, one per field.
 */
package app.store;

public class StoreKeys {
    public static final String ID = "_id";

    public static final String PKG = "pkg";

    public static final String STATUS = "status";
    public static final String TIME = "time";
    public static final String CONTENT = "content";
}
