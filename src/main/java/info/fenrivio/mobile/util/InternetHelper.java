package info.fenrivio.mobile.util;

import android.content.Context;

import com.rentarel.searchengine.util.JnNumberUtil;

import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;
import info.fenrivio.mobile.valueobject.LanguageVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An object for assisting with operations involving an internet connection.
 */
public class InternetHelper {
    /**
     * Single shared instance. It holds no state, so all callers use the same helper.
     */
    private static final InternetHelper instance = new InternetHelper();

    /**
     * Constructs an object of the class with default behavior.
     */
    private InternetHelper() {
    }

    /**
     * Allows for obtaining a reference to the one-and-only instance of the object.
     *
     * @return A reference to a constructed object using this method.
     */
    public static InternetHelper getInstance() {
        return instance;
    }

    /**
     * Obtains an HTTP connection to the provided URL/URI.
     *
     * @param pathAndQuery A fully-qualified URL of the remote source from which the data resides.
     * @return An HttpURLConnection object in order to perform the desired operations.
     * @throws IOException Thrown when there is an error trying to process the URL/URI underlying
     *             the request for the resource.
     */
    public HttpURLConnection openConnection(String pathAndQuery) throws IOException {
        // Defaults: the whole resource, 5 second connect and read timeouts, and GET.
        return openConnection(pathAndQuery, 0, 5000);
    }

    /**
     * @param pathAndQuery A fully-qualified URL of the remote source from which the data resides.
     * @param startFrom The number of bytes to which the connection will be set as a starting point.
     *                  This value is zero-based, so specifying zero in this parameter results in the
     *                  web resource being downloaded from its first byte. Any positive number forces
     *                  the server to skip that many bytes. To forgo this functionality, negative
     *                  values can be specified.
     * @param timeout A value (in milliseconds) to set as the connection timeout and read timeout.
     * @return An HttpURLConnection object in order to perform the desired operations.
     * @throws IOException Thrown when there is an error trying to process the URL/URI underlying
     *             the request for the resource.
     */
    public HttpURLConnection openConnection(String pathAndQuery, long startFrom, int timeout)
            throws IOException {
        return openConnection(pathAndQuery, startFrom, timeout, "GET");
    }

    /**
     * @param pathAndQuery A fully-qualified URL of the remote source from which the data resides.
     * @param startFrom The number of bytes to which the connection will be set as a starting point.
     *                  This value is zero-based, so specifying zero in this parameter results in the
     *                  web resource being downloaded from its first byte. Any positive number forces
     *                  the server to skip that many bytes. To forgo this functionality, negative
     *                  values can be specified.
     * @param timeout A value (in milliseconds) to set as the connection timeout and read timeout.
     * @param method The HTTP request method.
     * @return An HttpURLConnection object in order to perform the desired operations.
     * @throws IOException Thrown when there is an error trying to process the URL/URI underlying
     *             the request for the resource.
     */
    public HttpURLConnection openConnection(String pathAndQuery, long startFrom, int timeout,
                                            String method) throws IOException {
        URL url;

        try {
            // Only spaces are percent-encoded. Other characters reach URL unchanged.
            pathAndQuery = pathAndQuery.replaceAll(" ", "%20");
            url = new URL(pathAndQuery);
        } catch (MalformedURLException e) {
            // The message is a key rather than readable text, and the original exception is not
            // attached as the cause.
            throw new IOException("error.internet.malformedUrl");
        }

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // This is a static setting. It changes the default for HttpURLConnections created
        // afterwards anywhere in the process, not just this one.
        HttpURLConnection.setFollowRedirects(false);
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setRequestMethod(method);
        // Example: startFrom 1024 sends "Range: bytes=1024-". Zero or a negative value sends no
        // Range header.
        if (startFrom > 0) {
            String value = "bytes=" + startFrom + '-';
            con.setRequestProperty("Range", value);
        }

        // Connecting here makes unreachable hosts and connect timeouts surface as IOException from
        // this method.
        con.connect();

        return con;
    }

    /**
     * Gets the data from a stream representation as a String with every line terminated by a single
     * linefeed character.
     *
     * @param is The input stream to read from.
     * @return A String representing the sequence of bytes from the stream. May return an empty
     *         string if there is no data but not a null value.
     * @throws IOException When reading the stream fails or times out partway.
     */
    private String getStringFromInputStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        String line;
        try {
            // Decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                // Lines are joined with "\n" and no trailing newline, so CRLF from the server
                // comes out as LF.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        } catch (IOException e) {
            // A read error is printed and passed on, so a cut-short text is never taken as whole.
            e.printStackTrace();
            throw e;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the available infobases from the update server in a tab-delimited format.
     *
     * @param context An instance of a context from which to retrieve application information.
     * @return The string representing the fields in each value object and the data contained
     *         therein.
     * @throws IOException When there is a problem reading data from the network stream.
     */
    public String getAvailableInfobaseInfo(Context context) throws IOException {
        String url = HubResources.getInstance().getAvailableInfobasesUrl(context);
        HttpURLConnection con = openConnection(url);
        // For an HTTP error status getInputStream throws IOException, which reaches the caller.
        return getStringFromInputStream(con.getInputStream());
    }

    /**
     * Returns the languages used for filtering downloadable resources from the update server
     * in a tab-delimited format.
     *
     * @param context An instance of a context from which to retrieve application information.
     * @return The string representing the fields in each value object and the data contained
     *         therein.
     * @throws IOException When there is a problem reading data from the network stream.
     */
    public String getLanguageInfo(Context context) throws IOException {
        String url = HubResources.getInstance().getLanguagesUrl(context);
        HttpURLConnection con = openConnection(url);
        return getStringFromInputStream(con.getInputStream());
    }

    /**
     * Parses a tab-delimited string representation of available infobases and converts it into a
     * list of value objects for more convenient access.
     *
     * @param infobaseString The string representing the fields in each value object and the data
     *                       contained therein.
     * @return A list of value objects representing the information from the string parameter.
     */
    public List<AvailableInfobaseVo> parseInfobaseList(String infobaseString) {
        List<AvailableInfobaseVo> list = new ArrayList<AvailableInfobaseVo>();

        // Null input gives an empty list, the same as text with no valid lines.
        if (infobaseString == null) {
            return list;
        }

        String[] lines = infobaseString.split("\n");
        String[] parts;
        for (String line : lines) {
            // split drops trailing empty strings, so a line whose last fields are empty has fewer
            // than 10 parts. Such lines, and blank lines, are skipped silently.
            parts = line.split("\t");
            // There should be 10 parts: type, code, name, languageCode, languageName, titleCount,
            // zipFileName, zipFileSize, revision, minAppVersion
            if (parts.length == 10) {
                AvailableInfobaseVo vo = new AvailableInfobaseVo();
                vo.setType(parts[0]);
                vo.setCode(parts[1]);
                vo.setName(parts[2]);
                vo.setLanguageCode(parts[3]);
                vo.setLanguageName(parts[4]);
                vo.setTitleCount(JnNumberUtil.getIntegerValue(parts[5]));
                vo.setZipFileName(parts[6]);
                vo.setZipFileSize(JnNumberUtil.getLongValue(parts[7]));
                vo.setRevision(JnNumberUtil.getIntegerValue(parts[8]));
                vo.setMinAppVersion(JnNumberUtil.getIntegerValue(parts[9]));
                list.add(vo);
            }
        }

        return list;
    }

    /**
     * Parses a tab-delimited string representation of available languages used for filtering
     * downloadable resources and converts it into a list of value objects for more convenient access.
     *
     * @param languageString The string representing the fields in each value object and the data
     *                       contained therein.
     * @return A list of value objects representing the information from the string parameter.
     */
    public List<LanguageVo> parseLanguageList(String languageString) {
        List<LanguageVo> list = new ArrayList<LanguageVo>();

        if (languageString == null) {
            return list;
        }

        String[] lines = languageString.split("\n");
        String[] parts;
        for (String line : lines) {
            parts = line.split("\t");
            // Fields are code, foreign name, English name, right-to-left flag and active flag.
            // Lines with any other field count are skipped.
            if (parts.length == 5) {
                LanguageVo vo = new LanguageVo();
                vo.setCode(parts[0]);
                vo.setForeignName(parts[1]);
                vo.setEnglishName(parts[2]);
                // A flag is true only when its value is exactly 1.
                vo.setRightToLeft(JnNumberUtil.getIntegerValue(parts[3]) == 1);
                vo.setActive(JnNumberUtil.getIntegerValue(parts[4]) == 1);
                list.add(vo);
            }
        }

        return list;
    }
}
