/*
 * Callbacks for an install: it supplies a target folder sized for the data, polls for cancel, and
 * receives progress, failure or the finished folder.
 */
package info.fenrivio.mobile.services;

import info.fenrivio.mobile.exceptions.JnMediaException;

import java.io.File;

public interface InfobaseInstallerDelegate {
    File infobaseInstallerFolder(long fileSize) throws JnMediaException;
    boolean infobaseInstallerIsCancelled();
    void infobaseInstallerWasCancelled();
    void infobaseInstallerProgress(int completed, int total);
    void infobaseInstallerDidFail(Exception e);
    void infobaseInstallerDidFinish(File infobaseFolder);
}
