/*
 * Scanner's callbacks; implementations must post any view changes to the UI thread.
 */
package unnamed;

/**
 * Receives the Scanner's notifications. Every call comes on the scan thread.
 */
public interface ScanListener {
    void onProgress(int progress);

    void onComplete();

    void onThreatFound(String threatName, String packageName);
}
