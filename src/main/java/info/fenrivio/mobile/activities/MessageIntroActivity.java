/*
 * Shows a fixed introduction screen. Five string resources are laid out as paragraphs in a
 * WebView, styled with the app's HTML style and script, and followed by a centred link to the
 * website named in another resource. The direction of the text is decided from the first paragraph
 * only.
 */
package info.fenrivio.mobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.util.UiHelper;

import java.text.Bidi;

public class MessageIntroActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate for it to apply to the window.
        setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        WebView wv = (WebView) findViewById(R.id.webView);
        wv.setBackgroundColor(UiHelper.webViewBackgroundColor(this));
        // Uses the app's background colour and font size so the introduction matches the message
        // pages.
        wv.getSettings().setDefaultFontSize(UiHelper.getFontSize(this));
        wv.getSettings().setDomStorageEnabled(true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.intro_title);

        loadContent(wv);
    }

    public void loadContent(WebView wv)
    {
        StringBuilder buffer = new StringBuilder();
        String website = this.getResources().getString(R.string.fenrivio_website).trim();
        String text = this.getResources().getString(R.string.intro_paragraph_1).trim();
        // Bidi on the first paragraph decides the direction; text with no strong characters counts
        // as left-to-right, and any other base direction switches the style to right-to-left.
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

        buffer.append("<html><head>")
                .append(UiHelper.htmlStyle(this, !bidi.baseIsLeftToRight()))
                .append(UiHelper.javaScript(this))
                .append("</head>")
                .append("<body class=\"content\">")
                .append("<div class='sermon-block'>");

        buffer.append("<div class='textBlock'>");
        buffer.append("<div class='intro'>");
        buffer.append(text);
        buffer.append("</div>");
        buffer.append("</div>");

        text = this.getResources().getString(R.string.intro_paragraph_2).trim();
        buffer.append("<div class='textBlock'>");
        buffer.append("<div class='intro'>");
        buffer.append(text);
        buffer.append("</div>");
        buffer.append("</div>");

        text = this.getResources().getString(R.string.intro_paragraph_3).trim();
        buffer.append("<div class='textBlock'>");
        buffer.append("<div class='intro'>");
        buffer.append(text);
        buffer.append("</div>");
        buffer.append("</div>");

        text = this.getResources().getString(R.string.intro_paragraph_4).trim();
        buffer.append("<div class='textBlock'>");
        buffer.append("<div class='intro'>");
        buffer.append(text);
        buffer.append("</div>");
        buffer.append("</div>");

        text = this.getResources().getString(R.string.intro_paragraph_5).trim();
        buffer.append("<div class='textBlock'>");
        buffer.append("<div class='intro'>");
        buffer.append(text);
        buffer.append("</div>");
        buffer.append("</div>");

        buffer.append("</div>");
        buffer.append(String.format("<p style=\"text-align:center\"><a href=\"https://%s\">%s</a></p>", website, website));

        buffer.append("</body></html>");

        // The page is loaded from a string with no base URL.
        wv.loadDataWithBaseURL(null, buffer.toString(), HtmlHelper.MIME_TYPE, HtmlHelper.ENCODING, null);
    }
}
