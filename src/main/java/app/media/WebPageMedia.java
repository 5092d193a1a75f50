package app.media;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.display2.MediaFiles;
import logging.LogMessage;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.GlobalTag;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

public final class WebPageMedia extends BaseMediaItem {
    /**
     * Chosen at construction and never changed; selects the branch in markRunning, canRun and
     * destroy.
     */
    public final int mode;

    /**
     * Set only by branches that generate a page, and cleared by destroy before the base destroy
     * runs.
     */
    public String htmlFileName;

    public WebPageMedia(final int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final boolean canRun() {
        // Every mode requires both the running flag and the base check.
        switch (mode) {
            case 0: {
                return isRunning() && super.canRun();
            }
            case 1: {
                return isRunning() && super.canRun();
            }
            case 2: {
                return isRunning() && super.canRun();
            }
            default: {
                return isRunning() && super.canRun();
            }
        }
    }

    @Override
    public final void markRunning() {
        switch (mode) {
            case 0: {
                super.markRunning();

                // transparent is true only when the transparency option reads as 1.
                transparent = (options.getIntOption(1, "transparency") == 1);
                useWebCache = PlayerSettings.webCacheEnabled;

                final int xmdsVersion = XmdsSettings.getXmdsVersion(player.getApplicationContext(), false);

                // On this path no page is written and setRunning(true) is not called here; expiry
                // is scheduled with expireAfter(5) instead.
                if (xmdsVersion >= 4) {
                    expireAfter(5);
                } else {
                    // We have the general HTML.
                    String html;
                    try {
                        html = loadTemplate();
                    } catch (final IOException e) {
                        // If the template cannot be loaded, an empty html document is used, so the
                        // substitutions find no placeholders and that page is written.
                        html = "<html></html>";
                    }

                    // The page is loaded as a file:// url, with a file name unique to this widget.
                    htmlFileName = region.layout.layoutId + "_" + region.regionId + "_" + mediaId + ".html";

                    // Apply all substitutions
                    html = html.replace("[[JavaScript]]", getJavaScript())
                            .replace("[[HeadContent]]", options.getOptionOrDefault("embedScript", ""))
                            .replace("[[BodyContent]]", options.getOptionOrDefault("embedHtml", ""))
                            .replace("[[Width]]", width + "")
                            .replace("[[Height]]", height + "")
                            .replace("[[ViewPortWidth]]", width + "");

                    // The substituted template is written under the widget-unique name before the
                    // uri option is repointed to it.
                    writeHtmlFile(htmlFileName, html);

                    final String uriFile = "file://" + MediaFiles.getLibraryPath(player) + File.separator + htmlFileName;
                    options.setOption("uri", uriFile);

                    setRunning(true);
                }
                break;
            }
            case 1: {
                super.markRunning();

                // Transparency is forced off for flash, whatever the transparency option holds.
                transparent = false;

                // This is a flash object

                htmlFileName = region.layout.layoutId + "_" + region.regionId + "_" +
                        mediaId + ".html";

                // Get a reference to the flash file
                final String flashLibrary = MediaFiles.getLibraryPath(player);
                // The flash file URL uses the raw uri option as a library-relative name, with no
                // URL decoding.
                final String flashLibraryPath = "file://" + flashLibrary + File.separator + options.getRawOption("uri");

                // Create the header
                String headerHtml = "<html>";
                // The viewport width is the widget width, with user scaling disabled.
                headerHtml += "<head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>";
                // The page background comes from background-color, defaulting to #000.
                headerHtml += "\t<body style='margin:0; border:0; background-color: " + options.getOptionOrDefault("background-color", "#000") + "'>";

                // Create an object tag
                final String objectTag = "<object width='" + width + "' height='" + height + "'>";
                final String objectTagEnd = "</object></body>";

                // Create the param tags
                final String paramTag = "\t<param name='movie' value='" + flashLibraryPath + "' />";
                final String paramTag2 = "\t<param name='WMODE' value='transparent' />";

                // Create an embed tag
                String embedTag = "\t<embed src='" + flashLibraryPath + "' wmode='transparent' ";
                embedTag += "width='" + width + "' height='" +
                        height + "' type='application/x-shockwave-flash' ";
                embedTag += "pluginspage='http://www.macromedia.com/go/getflashplayer' />";

                // The page is the header, the object tag with both params, the embed tag, then
                // closing tags.
                String html = headerHtml + objectTag + paramTag + paramTag2 + embedTag + objectTagEnd + "</html>";

                // Write the final output
                writeHtmlFile(htmlFileName, html);

                String uriFile = "file://" + MediaFiles.getLibraryPath(player) + File.separator + htmlFileName;
                options.setOption("uri", uriFile);

                // This mode always ends running, even when the flash file is absent from the
                // library.
                setRunning(true);
                break;
            }
            case 2: {
                super.markRunning();

                // xmds set to "1" marks an internal page, which skips page generation just as XMDS
                // 4 or later does.
                final boolean isInternal = this.options.getOptionOrDefault("xmds", "0").equals("1");

                final int xmdsVersion = XmdsSettings.getXmdsVersion(player.getApplicationContext(), false);

                // Text pages are given expireAfter(120), not the 5 used by the other branches.
                if (isInternal || xmdsVersion >= 4) {
                    expireAfter(120);
                } else {
                    // We have the general HTML.
                    String html;
                    try {
                        html = loadTemplate();
                    } catch (final IOException e) {
                        html = "<html></html>";
                    }

                    // The page is loaded as a file:// url, with a file name unique to this widget.
                    htmlFileName = region.layout.layoutId + "_" + region.regionId + "_" + mediaId + ".html";

                    html = html.replace("[[JavaScript]]", getJavaScript());

                    final boolean fitText = this.options.getOptionOrDefault("fitText", "0").equals("1");
                    // scaleFactor must be present and numeric; otherwise parseDouble throws and
                    // markRunning ends before setRunning.
                    final double scaleFactor = Double.parseDouble(this.options.getRawOption("scaleFactor"));

                    // The init script passes the widget size and duration. It sets scaleText to
                    // the opposite of fitText and writes durationIsPerItem as true only for "1".
                    // originalWidth and originalHeight are inserted raw, and numItems is fixed at
                    // 0.
                    html = html.replace("[[HeadContent]]", "<script type='text/javascript'>" +
                            "   function init() {" +
                            "        $('#innerContent').xiboRender({" +
                            "            type: 'text'," +
                            "           direction: '" + this.options.getOptionOrDefault("direction", "none") + "'," +
                            "           duration: " + this.durationSeconds + "," +
                            "           durationIsPerItem: " + (this.options.getOptionOrDefault("durationIsPerItem", "0").equals("1") ? "true" : "false") + "," +
                            "           numItems: 0," +
                            "           width: " + this.width + "," +
                            "           height: " + this.height + "," +
                            "           originalWidth: " + this.options.getRawOption("originalWidth") + "," +
                            "           originalHeight: " + this.options.getRawOption("originalHeight") + "," +
                            "           scrollSpeed: " + this.options.getOptionOrDefault("scrollSpeed", "1") + "," +
                            "           fitText: " + (fitText ? "true" : "false") + "," +
                            "           scaleText: " + (fitText ? "false" : "true") + "," +
                            "           scaleFactor: " + scaleFactor +
                            "       });" +
                            "   } " +
                            "</script>")
                            .replace("[[BodyContent]]", this.options.getRawOption("text"))
                            .replace("[[Width]]", this.width + "")
                            .replace("[[Height]]", this.height + "")
                            .replace("[[ViewPortWidth]]", this.width + "");

                    // The body content is the raw text option, inserted without escaping.
                    writeHtmlFile(htmlFileName, html);

                    final String uriFile = "file://" + MediaFiles.getLibraryPath(player) + File.separator + htmlFileName;
                    this.options.setOption("uri", uriFile);

                    setRunning(true);
                }

                // Pre-navigate from XMDS 7, or when there is no transition effect
                if (xmdsVersion >= 7) {
                    // The pre-navigate options are set on every path of this mode, including the
                    // expireAfter one. From XMDS 7 only isPreNavigate is set; below it, an effect
                    // of "none" (in any case) also sets isForceVisibleOffScreen.
                    options.setOption("isPreNavigate", "1");
                } else if (this.options.getOptionOrDefault("effect", "none").equalsIgnoreCase("none")) {
                    options.setOption("isPreNavigate", "1");
                    options.setOption("isForceVisibleOffScreen", "1");
                }
                break;
            }
            default: {
                super.markRunning();

                // Make sure we decode the URI to handle spaces, etc
                try {
                    // The raw option is read once; everything after this works on its decoded
                    // form.
                    final String uri = options.getRawOption("uri");
                    String decodedUri = URLDecoder.decode(uri, "UTF-8");

                    // Tag substitution runs only when the decoded URI holds a "[[" marker.
                    if (decodedUri.contains("[[")) {
                        LogManager.getLogger("XFA:WebPage").info("initialize: webpage contains potential tag substitutions");

                        // Apply the tags to the URL Field
                        final Pattern pattern = Pattern.compile("\\[\\[(.*?)\\]\\]");
                        // The matcher keeps scanning the original decoded string, so earlier
                        // replacements do not shift later matches.
                        final Matcher matcher = pattern.matcher(decodedUri);
                        nextMatch:
                        while (matcher.find()) {
                            try {
                                final String data = matcher.group(1);

                                for (final GlobalTag tag : (ArrayList<GlobalTag>) PlayerSettings.tags) {
                                    if (tag.name.equals(data)) {
                                        // Sub it in
                                        decodedUri = decodedUri.replace("[[" + tag.name + "]]", tag.value);
                                        continue nextMatch;
                                    }
                                }

                                // Reached only when no tag matched; the throw sends control to the
                                // catch, which logs and leaves the placeholder.
                                throw new NoSuchElementException("Tag not found");

                            } catch (final Exception ex) {
                                // Don't apply the tag and don't replace it
                                LogManager.getLogger("XFA:WebPage").debug("initialise: tag not matched in URL, ignoring");
                            }
                        }
                    }

                    // Put the URL we are actually going to be using into the options.
                    options.setOption("uri", decodedUri);

                    // Extract basic auth credentials from the URL
                    final Uri uri2 = Uri.parse(decodedUri);
                    // Credentials come from the user-info part of the URI: "user:pass@host" gives
                    // username user and password pass. User info with no colon makes parts[1]
                    // throw, which ends in the catch below.
                    final String userInfo = uri2.getUserInfo();
                    if (userInfo != null) {
                        final String[] parts = userInfo.split(":");
                        options.setOption("username", parts[0]);
                        options.setOption("password", parts[1]);
                    }
                } catch (final Exception e) {
                    // The error report names the media id, and the return skips transparency,
                    // cache and running setup.
                    ErrorReporter.report(new LogMessage(player.getApplicationContext(), 1, "WebPage",
                            "Initialize error due to bad encoding of URI for MediaId " + mediaId), true);
                    // On any decoding or credential error the widget is left not running.
                    return;
                }

                transparent = this.options.getIntOption(1, "transparency") == 1;
                useWebCache = PlayerSettings.webCacheEnabled;

                // The mode ID, offsets and scaling decide whether we need to buffer with an iframe
                final int modeId = Integer.parseInt(this.options.getOptionOrDefault("modeid", "1"));
                final int offsetLeft = Integer.parseInt(this.options.getOptionOrDefault("offsetLeft", "0"));
                final int offsetTop = Integer.parseInt(this.options.getOptionOrDefault("offsetTop", "0"));
                final double scaling = Double.parseDouble(this.options.getOptionOrDefault("scaling", "100"));

                final boolean isInternal = this.options.getOptionOrDefault("xmds", "0").equals("1");

                // Plain URL with no offsets or scaling
                if ((modeId == 1) && (offsetLeft == 0) && (offsetTop == 0) && (scaling == 100)) {
                    // Run immediately
                    setRunning(true);
                } else {
                    // Are we an internal web page type?
                    if (isInternal || XmdsSettings.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
                        expireAfter(5);
                    } else {
                        final int offsetLeft2 = Integer.parseInt(this.options.getOptionOrDefault("offsetLeft", "0"));
                        final int offsetTop2 = Integer.parseInt(this.options.getOptionOrDefault("offsetTop", "0"));
                        final double scaling2 = Double.parseDouble(this.options.getOptionOrDefault("scaling", "100"));

                        // We need to build an HTML file to render our IFRAME into.
                        // The page is loaded as a file:// url, with a file name unique to this widget.
                        htmlFileName = region.layout.layoutId + "_" + region.regionId + "_" +
                                mediaId + ".html";

                        // Calculate the iframe size and scaling factor if there is one
                        double iframeWidth = width;
                        double iframeHeight = height;
                        String zoom;

                        if (scaling2 != 100) {
                            // Calculate the scale
                            final double scale = scaling2 / 100;

                            // Increase/decrease the height and width accordingly
                            iframeWidth = iframeWidth * (1 / scale);
                            iframeHeight = iframeHeight * (1 / scale);
                            zoom = "zoom: " + String.valueOf(scale) + ";";
                        } else {
                            zoom = "";
                        }

                        // Build the .html file
                        String header = "<html>";
                        header += "<head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>";
                        header += "<body style='margin:0; border:0;'>";
                        // The iframe that we will render the URL into
                        String iframe = "<iframe style='border:0;margin-left:-" + offsetLeft2 + "px; ";
                        // Negative margins shift the framed page up and left by the offsets, and
                        // the iframe grows by the same amounts. Example: width 1600 with
                        // offsetLeft 100 is written as "1700.0px", since the width is a double.
                        iframe += "margin-top:-" + offsetTop2 + "px;";
                        iframe += zoom;
                        iframe += "' scrolling=\"no\" width=\"" + (iframeWidth + offsetLeft2) + "px\" height=\"";
                        iframe += (iframeHeight + offsetTop2) + "px\" ";
                        // The src is the uri option, which by now holds the decoded,
                        // tag-substituted URL set above.
                        iframe += "src=\"" + this.options.getRawOption("uri") + "\">";
                        // The entire file is the header, the IFRAME and then the footer.
                        String html = header + iframe + "</body></html>";

                        writeHtmlFile(htmlFileName, html);

                        String uriFile = "file://" + MediaFiles.getLibraryPath(player) + File.separator + htmlFileName;
                        this.options.setOption("uri", uriFile);

                        setRunning(true);
                    }
                }
            }
        }
    }

    @Override
    public final void destroy() {
        // Every mode clears htmlFileName and then runs the base destroy; only the default mode
        // reports an exception from clearing it.
        switch (mode) {
            case 0: {
                try {
                    htmlFileName = null;
                } catch (Exception ignored) {
                }

                super.destroy();
                break;
            }
            case 1: {
                try {
                    htmlFileName = null;
                } catch (final Exception ignored) {
                }

                super.destroy();
                break;
            }
            case 2: {
                try {
                    htmlFileName = null;
                } catch (Exception ignored) {
                }

                super.destroy();
                break;
            }
            default: {
                try {
                    htmlFileName = null;
                } catch (final Exception ex) {
                    ErrorReporter.report(new LogMessage(player.getApplicationContext(), "XFA:WebPage",
                            "Exception in predestroy: " + ex.getMessage()), true);
                }

                super.destroy();
                break;
            }
        }
    }
}
