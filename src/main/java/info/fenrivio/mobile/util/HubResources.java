package info.fenrivio.mobile.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import info.fenrivio.mobile.exceptions.JnInsufficientStorageException;
import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;
import info.fenrivio.mobile.valueobject.BibleInfobaseVo;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Process-wide helper for update-server URLs and for the folders that hold infobases, temp files
 * and logs.
 */
public class HubResources {
    public static final String ENGLISH_LANGUAGE_CODE = "en";
    public static final int MIN_INFOBASE_VERSION = 8;

    public static final String LOGS_FOLDER_NAME = "logs";
    private static final String TEMP_FOLDER_NAME = "temp";

    private static final HubResources mInstance = new HubResources();

    private HubResources() {
    }

    public static HubResources getInstance() {
        return mInstance;
    }

    public static String loadTextFile(Context context, int resId) {
        StringBuilder sb = new StringBuilder();
        InputStream in = context.getResources().openRawResource(resId);

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;

            while ((line = br.readLine()) != null) {
                // Every line, including the last, ends with CRLF, whatever the resource itself
                // used.
                sb.append(line).append("\r\n");
            }

            in.close();
            br.close();

            return sb.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the URL where a list of the available infobases can be downloaded.
     *
     * @param context An instance of a context from which to retrieve application information.
     * @return A URL that can be sent to a web server in order to retrieve a list of infobases.
     */
    public String getAvailableInfobasesUrl(Context context) {
        // The app version is sent as appver, and it is 0 when the package lookup fails.
        int appVer = appVersionNumber(context);
        return String.format(Locale.US, "%s/%s?appver=%d", getRootUrl(), "infobase.tab", appVer);
    }

    /**
     * Returns the URL where a list of the languages can be used to download infobases.
     *
     * @param context An instance of a context from which to retrieve application information.
     * @return A URL that can be sent to a web server in order to retrieve a list of languages.
     */
    public String getLanguagesUrl(Context context) {
        int appVer = appVersionNumber(context);
        return String.format(Locale.US, "%s/%s?appver=%d", getRootUrl(), "language.tab", appVer);
    }

    /**
     * Returns the URL from which to download a Zip file containing the infobase specified in the
     * parameters.
     *
     * @param context An instance of an Android context from which to retrieve application
     *                information.
     * @param vo      An instance of a value object for which to form the URL.
     * @return A URL that can be sent to a web server in order to retrieve an infobase.
     */
    public String getInfobaseUrl(Context context, AvailableInfobaseVo vo) {
        int appVer = appVersionNumber(context);
        // type and code go into the query as they are. openConnection later replaces only spaces.
        return String.format(Locale.US, "%s/%s?type=%s&code=%s&appver=%d", getRootUrl(), "infobase.zip",
            vo.getType(), vo.getCode(), appVer);
    }

    /**
     * Returns the version of the application.
     *
     * @param context An instance of a context from which to retrieve application information.
     * @return The integer version of the application.
     */
    public int appVersionNumber(Context context) {
        int appVer;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A version of 0 then appears in every URL built here.
            appVer = 0;
        }

        return appVer;
    }

    /**
     * @param context An instance of a context from which to retrieve application information.
     * @param vo      An instance of a value object for which to form the folder name.
     * @return A File pointer to the data folder for the infobase
     * @throws JnMediaReadOnlyException
     * @throws JnMediaCorruptException
     * @throws JnMediaNotFoundException
     * @throws JnMediaUnavailableException
     * @throws JnMediaUnknownErrorException
     */
    public File getInfobaseFolder(Context context, InfobaseVo vo) throws JnMediaCorruptException,
        JnMediaNotFoundException, JnMediaUnavailableException, JnMediaUnknownErrorException,
        JnMediaReadOnlyException {
        File folder;

        String folderName = getInfobaseFolderName(vo);

        // A null value object gives a null folder rather than an exception.
        if (folderName == null) {
            folder = null;
        } else if (vo.isExternal()) {
            folder = getExternalFolder(context, folderName);
        } else {
            folder = getInternalFolder(context, folderName);
        }

        return folder;
    }

    /**
     * Returns a File pointer to the logs folder. Will create the folder if
     * it does not exist, yet.
     * @param ctx An instance of a context from which to retrieve application
     *            information.
     * @return The File pointer to a folder in which app logs are stored.
     */
    public File getLogsFolder(Context ctx) {
        File folder = new File(ctx.getFilesDir(), LOGS_FOLDER_NAME);
        folder.mkdirs();
        return folder;
    }

    /**
     * Checks whether a folder lies directly within the external files storage area.
     *
     * @param context An instance of a context from which to retrieve application information.
     * @param folder  The folder being checked.
     * @return True when the folder's parent is the external files folder; False otherwise.
     */
    private boolean isExternalFolder(Context context, File folder) {
        File extParent = context.getExternalFilesDir(null);
        // Only a direct child of the external files folder counts. Deeper folders give false.
        return folder.getParent().equals(extParent.getPath());
    }

    /**
     * Gets a folder with the specified name within the internal files storage area.
     *
     * @param context  A context from which to retrieve application information.
     * @param relative The name of the folder.
     * @return A folder in the internal storage area with the specified name.
     */
    private File getInternalFolder(Context context, String relative) {
        // getDir creates the folder if it is missing, and Android prefixes the name with "app_" on
        // disk.
        return context.getDir(relative, Context.MODE_PRIVATE);
    }

    /**
     * Used to get a writable directory that is associated to the given name on the external
     * storage area.
     *
     * @param context  An instance of a context from which to retrieve application information.
     * @param relative A sub-folder name for which to retrieve an associated writable folder.
     * @throws JnMediaUnavailableException
     * @throws JnMediaReadOnlyException
     * @throws JnMediaNotFoundException
     * @throws JnMediaCorruptException
     * @throws JnMediaUnknownErrorException
     */
    private File getExternalFolder(Context context, String relative) throws JnMediaUnavailableException,
        JnMediaReadOnlyException, JnMediaNotFoundException, JnMediaCorruptException, JnMediaUnknownErrorException {
        // Fails with a typed exception when external storage is missing, busy, corrupt or
        // read-only, before any folder is touched.
        verifyWritableExternalStorage();

        File extParent = context.getExternalFilesDir(null);
        File folder = new File(extParent, relative);

        if (!folder.exists()) {
            // Uses mkdir rather than mkdirs, so the external files folder itself must already
            // exist.
            if (!folder.mkdir()) {
                throw new JnMediaUnknownErrorException();
            }
        }

        return folder;
    }

    /**
     * Returns the folder name for an infobase of the provided value object.
     *
     * @param vo The value object instance for which the folder name is desired.
     * @return The folder name (without any complete path).
     */
    public String getInfobaseFolderName(InfobaseVo vo) {
        if (vo != null) {
            // Bibles get one folder per code. Every other type shares one folder per language, for
            // example "message_en".
            if (vo.getType().equals(BibleInfobaseVo.INFOBASE_TYPE)) {
                return String.format(Locale.US, "bible_%s", vo.getCode());
            } else {
                return String.format(Locale.US, "message_%s", vo.getLanguageCode());
            }
        } else {
            return null;
        }
    }

    public String tempZipFilePath(Context context, long requiredSpace,
                                  String relative) throws JnMediaUnavailableException, JnMediaReadOnlyException,
        JnMediaNotFoundException, JnMediaCorruptException, JnMediaUnknownErrorException,
        JnInsufficientStorageException {
        File folder;

        // Internal storage is preferred, and external storage is used only when internal storage
        // lacks room.
        if (isSufficientInternalSpace(requiredSpace)) {
            folder = getInternalFolder(context, TEMP_FOLDER_NAME);
        } else if (isSufficientExternalSpace(requiredSpace)) {
            folder = getExternalFolder(context, TEMP_FOLDER_NAME);
        } else {
            throw new JnInsufficientStorageException();
        }

        // Example: a relative name of "a.zip" gives "<temp folder>/a.zip".
        return String.format(Locale.US, "%s%s%s", folder, File.separator, relative);
    }

    public void cleanTempFolder(Context context) {
        // Only the internal temp folder is emptied, and the folder itself is kept.
        File tempFolder = getInternalFolder(context, TEMP_FOLDER_NAME);
        try {
            FileUtils.cleanDirectory(tempFolder);
        } catch (IOException e) {
            // Cleaning failures are only logged
            e.printStackTrace();
        }
    }

    public File tempInfobaseFolder(Context context, AvailableInfobaseVo vo, long requiredSpace)
        throws JnMediaUnavailableException, JnMediaReadOnlyException, JnMediaUnknownErrorException,
        JnMediaNotFoundException, JnMediaCorruptException, JnInsufficientStorageException {
        File folder;
        // Folder names come from the current time in milliseconds, for example "123456789.tmp".
        // Two calls in the same millisecond get the same folder.
        long tempId = new Date().getTime();
        String folderName = String.format(Locale.US, "%s.tmp", tempId);

        if (isSufficientInternalSpace(requiredSpace)) {
            // The chosen storage area is recorded on the value object, so getInfobaseFolder later
            // looks in the same place.
            vo.setExternal(false);
            folder = getInternalFolder(context, folderName);
        } else if (isSufficientExternalSpace(requiredSpace)) {
            vo.setExternal(true);
            folder = getExternalFolder(context, folderName);
        } else {
            throw new JnInsufficientStorageException();
        }

        return folder;
    }

    /**
     * Used to verify that the external storage is available for writing.
     */
    private void verifyWritableExternalStorage() throws
        JnMediaNotFoundException, JnMediaUnavailableException, JnMediaCorruptException,
        JnMediaReadOnlyException {
        // The readability checks run first. A missing or corrupt medium is therefore reported as
        // such rather than as read-only.
        verifyReadableExternalStorage();

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            throw new JnMediaReadOnlyException();
        }
    }

    /**
     * Used to verify that the external storage is available for reading.
     */
    private void verifyReadableExternalStorage() throws
        JnMediaNotFoundException, JnMediaUnavailableException, JnMediaCorruptException {
        // States not listed here, such as mounted, pass without an exception.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_BAD_REMOVAL.equals(state) || Environment.MEDIA_REMOVED.equals(state)) {
            throw new JnMediaNotFoundException();
        } else if (Environment.MEDIA_SHARED.equals(state) || Environment.MEDIA_CHECKING.equals(state) ||
            Environment.MEDIA_UNMOUNTED.equals(state)) {
            throw new JnMediaUnavailableException();
        } else if (Environment.MEDIA_NOFS.equals(state) || Environment.MEDIA_UNMOUNTABLE.equals(state)) {
            throw new JnMediaCorruptException();
        }
    }

    private boolean isSufficientInternalSpace(long requiredSpace) {
        long internalFreeSpace = freeInternalSpace();
        // Requires 10% headroom: needing 100 MB means at least 110 MB must be free. A required
        // size of 0 always passes.
        return (internalFreeSpace >= (requiredSpace * 1.1));
    }

    private boolean isSufficientExternalSpace(long requiredSpace) {
        long extFreeSpace = freeExternalSpace();
        return (extFreeSpace >= (requiredSpace * 1.1));
    }

    // These methods get the free space available in the system

    public long freeInternalSpace() {
        File dataDir = Environment.getDataDirectory();
        // getUsableSpace counts only the space this app may write, which can be less than the
        // total free space.
        return dataDir == null ? 0 : dataDir.getUsableSpace();
    }

    public long freeExternalSpace() {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        return externalStorageDir == null ? 0 : externalStorageDir.getUsableSpace();
    }

    public String getRootUrl() {
        return System.getProperty("hub.rootUrl", "https://update.example");
    }
}
