// Stand-in for the app store's listing, which cannot be reached here: the version it lists is the
// Java system property store.version, and there is none when that is not set, as when the store
// cannot be reached.
package store;

public class AppStore {
    public static String listedVersion(String packageName) {
        return System.getProperty("store.version");
    }
}
