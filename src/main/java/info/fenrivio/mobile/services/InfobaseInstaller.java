/*
 * Downloads an infobase zip from the URL in the start intent, resuming a partial temp file when
 * one exists, then unzips it into a temporary folder, moves that folder into the installed
 * location and registers the infobase with InfobaseManager. Progress and the final outcome
 * (completed, cancelled or error) go out as local broadcasts under ACTION, each carrying the
 * InstallStatus bundle. Cancellation is a static flag that the download, size and unzip loops
 * poll, and it is cleared when each request starts. Deletion of the temp zip is attempted on every
 * path, and the temporary folder is removed unless the install completed.
 */
package info.fenrivio.mobile.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.StaleDataException;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import info.fenrivio.mobile.exceptions.JnMediaException;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.HubResources;
import info.fenrivio.mobile.util.InternetHelper;
import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class InfobaseInstaller extends IntentService {
    public static final String ACTION = "infobaseInstallerAction";

    /**
     * The whole header must match, with this exact capitalisation, for example "Attachment;
     * Filename=data.zip" gives "data.zip"; a lowercase "attachment; filename=" does not match and
     * leads to an IOException.
     */
    private static final Pattern DISPOSITION_PATTERN = Pattern.compile("Attachment; Filename=(.+)");

    /**
     * Static so that cancel() can reach the worker thread without a reference to the service
     * instance; it is read and written only under the class lock.
     */
    private static boolean mCancelled;

    private Intent statusIntent;
    private InstallStatus status;
    /**
     * Reused for every zip entry in unzipInfobase; attemptDownload keeps its own local buffer.
     */
    private final byte[] fileBuffer = new byte[40000];

    public InfobaseInstaller() {
        super("InstallerService");
    }

    /**
     * Holds the state that is broadcast as a Bundle; the constructor writes every key so each
     * broadcast carries the full set, even before the matching step has run.
     */
    private class InstallStatus {
        private Bundle bundle;

        public InstallStatus() {
            bundle = new Bundle();
            setInstalling(false);
            setCancelled(false);
            setCompleted(false);
            setError(false);
            setTotalSize(0);
            setProgress(0);
            setFilePath(null);
        }

        public void setInstalling(boolean isInstalling) {
            bundle.putBoolean("installing", isInstalling);
        }

        public void setCancelled(boolean isCancelled) {
            bundle.putBoolean("cancelled", isCancelled);
        }

        public boolean isCompleted() {
            return bundle.getBoolean("completed");
        }

        public void setCompleted(boolean isCompleted) {
            bundle.putBoolean("completed", isCompleted);
        }

        public void setError(boolean isError) {
            bundle.putBoolean("error", isError);
        }

        public void setFilePath(String filePath) {
            bundle.putString("filePath", filePath);
        }

        public void setTotalSize(int totalSize) {
            bundle.putInt("totalSize", totalSize);
        }

        public void setProgress(int progress) {
            bundle.putInt("progress", progress);
        }

        public int getProgress() {
            return bundle.getInt("progress");
        }

        public final Bundle getBundle() {
            return bundle;
        }
    }

    /**
     * This method will be invoked on a worker thread with a request to
     * process. Only one Intent is processed at a time, but the processing happens
     * on a worker thread that runs independently from other application
     * logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything
     * else. When all requests have been handled, the IntentService stops
     * itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        File tempZipFile = null;
        File infobaseFolder = null;
        // statusIntent and status are rebuilt for each request, so flags such as completed or
        // error do not carry over from an earlier install.
        AvailableInfobaseVo availableInfobaseVo = intent.getParcelableExtra("availableInfobaseVo");
        String downloadUrl = intent.getStringExtra("downloadUrl");
        statusIntent = new Intent(ACTION);
        status = new InstallStatus();

        try {
            // Clears any cancel left over from an earlier request; a cancel sent before this point
            // is also cleared.
            setCancelled(false);
            status.setInstalling(false);
            try {
                tempZipFile = downloadInfobase(downloadUrl);
            } catch (StaleDataException e) {
                // attemptDownload throws StaleDataException after deleting a partial file whose
                // server name no longer matches; this one retry starts from zero, and a second
                // stale result goes to the generic error branch.
                tempZipFile = downloadInfobase(downloadUrl);
            }

            status.setInstalling(true);
            // From here the total and the progress count uncompressed bytes rather than downloaded
            // bytes, so progress is reset to 0. This call also turns a cancel made during the
            // download into a UserAbortException.
            int uncompressedSize = (int) uncompressedSize(tempZipFile);
            status.setTotalSize(uncompressedSize);
            publishProgress(0);
            // The temporary folder is requested with the uncompressed size, so the space check
            // covers the extracted data rather than the zip.
            infobaseFolder = infobaseInstallationFolder(availableInfobaseVo, uncompressedSize);
            unzipInfobase(tempZipFile, infobaseFolder);
            updateInfobaseFolder(availableInfobaseVo, infobaseFolder);
            InfobaseManager.getInstance(this).addDownloadedInfobase(availableInfobaseVo);
            // The infobase is installed and registered by now, so a cancel that lands after the
            // unzip still reports it completed.
            status.setCompleted(true);
            statusIntent.putExtras(status.getBundle());
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
        } catch (UserAbortException e) {
            status.setCancelled(true);
            statusIntent.putExtras(status.getBundle());
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
        } catch (Exception e) {
            status.setError(true);
            statusIntent.putExtras(status.getBundle());
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
            Log.e("onHandleIntent", e.getMessage(), e);
        } finally {
            // Once completed, the temporary folder has already been renamed into place, so it is
            // deleted only when the install failed or was cancelled.
            if (!status.isCompleted() && infobaseFolder != null) {
                deleteFolder(infobaseFolder);
            }

            cleanupTempFiles(tempZipFile);
        }
    }

    private void publishProgress(int progress) {
        status.setProgress(progress);
        statusIntent.putExtras(status.getBundle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }

    /**
     * Uses a HEAD request so the temp file name is known before any body is fetched; the
     * connection is always disconnected.
     */
    private String fetchDestFilePath(String srcUrl) throws IOException, JnMediaException {
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = InternetHelper.getInstance().openConnection(srcUrl, 0L, 2000, "HEAD");
            return buildDestFilePath(urlConnection);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private String buildDestFilePath(HttpURLConnection urlConnection) throws IOException, JnMediaException {
        int contentLength = urlConnection.getContentLength();
        // The last-modified value is appended to the attachment name, for example "data.zip" with
        // no Last-Modified header becomes "data.zip0", so a file that changes on the server gets a
        // different temp path.
        String fileName = attachmentFileName(urlConnection) + urlConnection.getLastModified();
        return HubResources.getInstance().tempZipFilePath(this, contentLength, fileName);
    }

    private String attachmentFileName(HttpURLConnection urlConnection) throws IOException {
        String disposition = urlConnection.getHeaderField("Content-Disposition");
        Matcher matcher = DISPOSITION_PATTERN.matcher(disposition);

        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            throw new IOException("File name not provided");
        }
    }

    /**
     * Retries after a socket timeout only while the published progress has moved since the
     * previous timeout. For example, a timeout at 5000 bytes with lastCount 0 retries and resumes;
     * a second timeout still at 5000 rethrows. A timeout before any byte arrives rethrows at once.
     */
    private File downloadInfobase(String srcUrl)
            throws IOException, JnMediaException {
        int lastCount = 0;

        while (true) {
            try {
                return attemptDownload(srcUrl);
            } catch (SocketTimeoutException e) {
                if (status.getProgress() != lastCount) {
                    lastCount = status.getProgress();
                } else {
                    throw e;
                }
            }
        }
    }

    private File attemptDownload(String srcUrl) throws IOException, JnMediaException {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        byte[] buffer = new byte[40000];
        int count = 0;
        int totalCount = 0;
        File tempZipFile;

        try {
            String destFilePath = fetchDestFilePath(srcUrl);
            tempZipFile = new File(destFilePath);
            // The size of an existing partial file becomes the byte offset for the resumed
            // request.
            int resumePoint = (tempZipFile.exists() ? (int) tempZipFile.length() : 0);

            urlConnection = InternetHelper.getInstance().openConnection(srcUrl, resumePoint, 2000);
            in = new BufferedInputStream(urlConnection.getInputStream());
            String newDestFilePath = buildDestFilePath(urlConnection);

            // The name is built again from the real download response; if it differs from the HEAD
            // result, the partial file belongs to other data, so it is deleted before the stale
            // signal.
            if (!newDestFilePath.equals(destFilePath)) {
                tempZipFile.delete();
                throw new StaleDataException();
            }

            tempZipFile = new File(newDestFilePath);
            // The stream opens in append mode when the file exists, so resumed bytes follow the
            // ones already saved.
            out = new FileOutputStream(tempZipFile, tempZipFile.exists());

            status.setFilePath(newDestFilePath);
            // The total is the bytes left plus the bytes already saved, for example 6000 remaining
            // plus 4000 on disk gives 10000.
            status.setTotalSize(urlConnection.getContentLength() + resumePoint);

            // A cancel only ends this loop, and the partial file is returned; the abort is raised
            // later by uncompressedSize.
            while (!isCancelled()) {
                count = in.read(buffer);

                if (count != -1) {
                    out.write(buffer, 0, count);
                    totalCount += count;
                    publishProgress(totalCount + resumePoint);
                } else {
                    break;
                }
            }

            out.flush();
        } finally {
            if (out != null) {
                close(out);
            }
            if (in != null) {
                close(in);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return tempZipFile;
    }

    private void unzipInfobase(File tempZipFile, File fileDirectory)
            throws IOException, JnMediaException, UserAbortException {
        ZipInputStream zipStream = null;
        FileOutputStream fileWriter = null;

        try {
            zipStream = new ZipInputStream(new FileInputStream(tempZipFile));
            ZipEntry zipEntry = zipStream.getNextEntry();
            File newFile;
            int extractCount = 0;
            int totalExtractCount = 0;

            while (!isCancelled() && zipEntry != null) {
                String fileName = zipEntry.getName();
                // Each entry is resolved by its stored name under the target folder; a name such
                // as "../a.db" resolves outside it and fails the check below.
                newFile = new File(fileDirectory + File.separator + fileName);
                // Reject entries that would be written outside the target folder
                if (!newFile.getCanonicalPath().startsWith(fileDirectory.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid zip entry: " + fileName);
                }
                fileWriter = new FileOutputStream(newFile);

                while (!isCancelled() && (extractCount = zipStream.read(fileBuffer)) > 0) {
                    fileWriter.write(fileBuffer, 0, extractCount);
                    totalExtractCount += extractCount;
                    // Progress is the running total over all entries, which matches the
                    // uncompressed total set before unzipping.
                    publishProgress(totalExtractCount);
                }

                // Each entry's stream is closed here; the finally block closes the last one again
                // only if an exception skipped this line, and a second close has no effect.
                fileWriter.close();
                zipEntry = zipStream.getNextEntry();
            }

            // A cancel can stop in the middle of an entry, so the abort is thrown and
            // onHandleIntent deletes the half-filled folder.
            if (isCancelled()) {
                throw new UserAbortException();
            }
        } finally {
            if (zipStream != null) {
                close(zipStream);
            }
            if (fileWriter != null) {
                close(fileWriter);
            }
        }
    }

    public File infobaseInstallationFolder(AvailableInfobaseVo availableInfobaseVo, long fileSize) throws JnMediaException {
        return HubResources.getInstance().tempInfobaseFolder(this, availableInfobaseVo, fileSize);
    }

    /**
     * Reads the following entry before adding the current entry's size, because ZipInputStream
     * fills in a size stored after the entry data only once the stream has passed that entry.
     */
    private long uncompressedSize(File zipFile) throws IOException, UserAbortException {
        long uncompressedSize = 0;
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry = zipInputStream.getNextEntry();

        try {
            while (!isCancelled() && zipEntry != null) {
                ZipEntry nextZipEntry = zipInputStream.getNextEntry();
                uncompressedSize += zipEntry.getSize();
                zipEntry = nextZipEntry;
            }

            if (isCancelled()) {
                throw new UserAbortException();
            }
        } finally {
            zipInputStream.closeEntry();
            zipInputStream.close();
        }

        return uncompressedSize;
    }

    /**
     * Removes the folder of any registered copy and any folder already at the target path, then
     * renames the new folder into place; if the rename fails it also removes the existing
     * registration and throws IOException, which becomes an error broadcast.
     */
    public void updateInfobaseFolder(AvailableInfobaseVo availableInfobaseVo, File newInfobaseFolder) throws SQLException, JnMediaException, IOException {
        InfobaseManager infobaseManager = InfobaseManager.getInstance(this);
        InfobaseVo existingInfobaseVo = infobaseManager.getInfobaseVo(availableInfobaseVo.getCode());
        File currentInfobaseFolder = HubResources.getInstance().getInfobaseFolder(this, availableInfobaseVo);

        if (existingInfobaseVo != null) {
            deleteInfobaseFolder(this, existingInfobaseVo);
        }

        if (currentInfobaseFolder.exists()) {
            deleteInfobaseFolder(this, availableInfobaseVo);
        }

        if (!newInfobaseFolder.renameTo(currentInfobaseFolder)) {
            removeInfobase(this, availableInfobaseVo, existingInfobaseVo);
            Log.e("InfobaseInstaller", String.format("Unable to rename folder from %s to %s", newInfobaseFolder.getAbsolutePath(), currentInfobaseFolder.getAbsolutePath()));
            throw new IOException();
        }
    }

    /**
     * Deletes the target folder and, when an earlier copy was registered, that copy's folder and
     * its InfobaseManager record.
     */
    private void removeInfobase(Context context, AvailableInfobaseVo infobaseVo, InfobaseVo existingInfobaseVo) throws SQLException {
        deleteInfobaseFolder(context, infobaseVo);
        if (existingInfobaseVo != null) {
            deleteInfobaseFolder(context, existingInfobaseVo);
            InfobaseManager infobaseManager = InfobaseManager.getInstance(this);
            infobaseManager.deleteInfobase(existingInfobaseVo);
        }
    }

    /**
     * A failure to locate the folder is logged rather than thrown, so the removal steps that
     * follow still run.
     */
    private void deleteInfobaseFolder(Context context, InfobaseVo infobaseVo) {
        try {
            deleteFolder(HubResources.getInstance().getInfobaseFolder(context, infobaseVo));
        } catch (JnMediaException e) {
            Log.e("InfobaseInstaller", String.format("Unable to delete infobase folder: %s", infobaseVo.getCode()));
        }
    }

    private void cleanupTempFiles(File tempZipFile) {
        if (tempZipFile != null && tempZipFile.exists()) {
            if (!tempZipFile.delete()) {
                Log.e("#cleanupTempFiles", String.format("Can't delete %s", tempZipFile.getAbsolutePath()));
            }
        }
    }

    private void deleteFolder(File folder) {
        try {
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            Log.e("InfobaseInstaller", String.format("Unable to delete folder: %s", folder.getAbsolutePath()));
        }
    }

    private void close(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void close(OutputStream outputStream) {
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * closeEntry and close are wrapped separately so a failure in the first still lets the stream
     * close.
     */
    private void close(ZipInputStream zipInputStream) {
        try {
            zipInputStream.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            zipInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The class lock pairs with setCancelled and cancel, so a flag set from another thread is seen
     * by the worker loops.
     */
    private static boolean isCancelled() {
        synchronized (InfobaseInstaller.class) {
            return mCancelled;
        }
    }

    public static void setCancelled(boolean cancelled) {
        synchronized (InfobaseInstaller.class) {
            InfobaseInstaller.mCancelled = cancelled;
        }
    }

    public static void cancel() {
        synchronized (InfobaseInstaller.class) {
            InfobaseInstaller.mCancelled = true;
        }
    }

}
