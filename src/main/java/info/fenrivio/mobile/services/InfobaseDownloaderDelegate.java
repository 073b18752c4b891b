/*
 * Callbacks for a download: it polls for cancel, and reports cancellation, byte progress, failure
 * and the finished zip.
 */
package info.fenrivio.mobile.services;

import java.io.File;

public interface InfobaseDownloaderDelegate {
    boolean infobaseDownloaderIsCancelled();
    void infobaseDownloaderWasCancelled();
    void infobaseDownloaderProgress(int completed, int total);
    void infobaseDownloaderDidFail(Exception e);
    void infobaseDownloaderDidFinish(File zipFile);
}
