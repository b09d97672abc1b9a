/*
 * Loads icon files from the com.dalvinia.wpicore bundle into SWT Images and keeps one Image per
 * resolved URL, so repeated requests for the same file share a single instance. A file name is
 * joined to a folder, either "icons" or a sized folder such as "icons/16x16", and resolved to a
 * URL; a name that does not resolve yields a shared placeholder image instead. Descriptors are
 * built fresh on each call and are not cached, while base-plus-overlay composites are cached in
 * their own map under a combined string key. All access goes through the lazily created instance
 * from getInstance, whose constructor builds the placeholder that dispose later releases along
 * with the URL cache. overrideImage swaps a caller's image in under a bundled file's URL.
 */
package com.dalvinia.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.jface.viewers.DecorationOverlayIcon;

/////////////////////////////////////////////////////////
// Things to remember:
//
// ** If you create an Image you must dispose it.
// ** If you use a cached image url do not dispose.
//
/////////////////////////////////////////////////////////


public class WPImageCache
{
    /**
     * Created on the first getInstance call and reused by every later call; there is no other path
     * that sets it.
     */
    private static WPImageCache _instance = null;
    /**
     * Static, but assigned only in the constructor, so it is null until getInstance has run once.
     */
    private static ImageDescriptor _missingDesc = null;
    /**
     * The placeholder returned whenever a file does not resolve; every caller gets this same
     * instance, so callers must not dispose it.
     */
    private static Image _missing = null;

    // Cache all loaded images because the same image may be used all over the place and we dont ever want to load the same image twice.
    private Map<URL, Image> _images = new HashMap<URL, Image>();
    // Also because of the amount of Image reuse we don't create an image+overlay more than once.
    private Map<String, Image> _overlayed_images = new HashMap<String, Image>();
    
    
    /**
     * Folder relative to the bundle root; getSizedIconPath adds a size subfolder under it.
     */
    public static final String ICON_PATH = "icons";
    
    /**
     * Pixel sizes meant for getImage(int, String) and getImageDescriptor(int, String), which look
     * in "icons/16x16", "icons/24x24" or "icons/48x48".
     */
    public static final int TINY = 16;
    public static final int SMALL = 24;
    public static final int MEDIUM = 48;

    
    // Icon file names
    public static final String ARROW_GOLD_LEFT = "arrow-gold-left.gif";
    public static final String ARROW_GOLD_RIGHT = "arrow-gold-right.gif";
    public static final String ARROW_LEFT_RIGHT = "arrows-left-right.png";

    /**
     * These constants are bare file names; which folder they are looked up in depends on the
     * overload the caller picks, so the same name can resolve in one folder and fall back to the
     * placeholder in another.
     */
    public static final String BANDWIDTH_WIZARD = "BandwidthWizard.png";
    public static final String BASE_PAGE = "base_page.gif";
    public static final String BEAUTIFY = "beautify.png";
    public static final String BINARY = "binary.gif";
    public static final String BLANK = "blank.gif"; 	
    public static final String BREAKPOINT = "action-breakpoint.png";
    public static final String BROWSER = "browser.gif";
    public static final String BUTTON_ADD = "add_button.gif";
    public static final String BUTTON_ADD_DISABLED = "add_button-disabled.gif";
    public static final String BUTTON_DELETE = "delete_button.gif";
    public static final String BUTTON_DELETE_DISABLED = "delete_button-disabled.gif";
    public static final String CHANGED = "changed.gif";
    public static final String CHART = "chart.png";
    public static final String CHART_READONLY = "chart-readonly.png";
    public static final String CHART_DISABLED = "chart-disabled.png";
    public static final String COLLAPSE = "tree_collapse.gif";
    public static final String COLLAPSE_DISABLED = "tree_collapse-disabled.gif";
    public static final String COMPARE = "case_compare.gif";
    public static final String COMPARE_DISABLED = "case_compare-disabled.gif";
    public static final String COMPARE_EDITOR = "compare.gif";
    public static final String COMPUTER_WITH_MONITOR = "computer-with-monitor.png";
    public static final String CONFIGURE = "configure.gif";
    public static final String CONFIGURE_DISABLED = "configure-disabled.gif";
    public static final String CONTENT = "ContentView.gif";
    public static final String CONTENT_AUTO = "content-show-auto.png";
    public static final String CONTENT_BOTH = "content-show-both.png";
    public static final String CONTENT_HEX = "content-hex-mode.gif";
    public static final String CONTENT_LEFT = "content-show-left.png";
    public static final String CONTENT_RIGHT = "content-show-right.png";
    public static final String COPY = "copy.gif";
    public static final String COPY_DISABLED = "copy-disabled.gif";
    public static final String CUT = "cut.gif";
    public static final String CUT_DISABLED = "cut-disabled.gif";
    public static final String DARK_STRIPES = "dark_stripes.png";
    public static final String DATASET = "dataset.gif";
    public static final String DATASET_READONLY = "dataset-readonly.gif";
    public static final String DECORATION_ARROW_UP_BAR = "dec_arrow_up_bar.gif";
    public static final String DECORATION_ARROW_DOWN_BAR = "dec_arrow_down_bar.gif";
    public static final String DEFAULT = "defaultProxy.gif";
    public static final String DELTA = "delta.png";
    public static final String DOWN = "down.gif";
    public static final String DOWN_ARROW = "downarrow.png";
    public static final String EDIT = "edit.gif";
    public static final String EDITION_SPLASH = "edition-splash.png";
    public static final String EMPTY = "empty.gif";
    public static final String ERROR = "error.gif";
    public static final String ERROR_ICON_OVERLAY = "error-icon-overlay.png";
    public static final String EXPAND = "tree_expand.gif";
    public static final String EXPAND_DISABLED = "tree_expand-disabled.gif";
    public static final String EXPORT = "export.gif";
    public static final String EXPORT_DISABLED = "export-disabled.gif";
    public static final String EXPORT_REQUEST = "export-request.gif";
    public static final String EXPORT_RESPONSE = "export-response.gif";
    public static final String EXTRACTOR = "extractor.gif";
    public static final String EXTRACT_VALUE = "action-extract-value.png";
    public static final String FAIL = "fail.gif";
    public static final String FIELDS_VIEW = "FieldsView.png";
    public static final String FILE_UPLOAD = "fileField.png";
    public static final String FILTER = "filter.gif";
    public static final String FILTER_DISABLED = "filter-disabled.gif";
    public static final String FIND = "find.gif";
    public static final String FORCE_NEW_PAGE = "force-new-page.png";
    public static final String FORCE_NEW_PAGE_HUGE = "force-new-page-huge.png";
    public static final String FOLDER_CLOSED = "folder_closed.gif";
    public static final String FOLDER_OPEN = "folder_open.gif";
    public static final String FORM_AND_QUERY = "paramAndField.png";
    public static final String FORM_FIELD = "formField.png";
    public static final String FORM_FIELD_MODIFIED = "formField-modified.png";
    public static final String FORWARD = "forward.gif";
    public static final String GARBAGE = "garbage_collect.png";
    public static final String GLASSES = "glasses.gif";
    public static final String GOAL_FAIL = "goalfail.gif";
    public static final String GROUP = "group.png";
    public static final String HALT = "halt.png";
    public static final String HANDLE = "handle.png";
    public static final String HEADERS = "HeadersView.png";
    public static final String HELP = "help.gif";
    public static final String HOUR_GLASS = "hour_glass.gif";
    public static final String HTML = "html.gif";
    public static final String ICON_CHAT = "icon-chat.png";
    public static final String ICON_DOCUMENTATION = "icon-documentation.png";
    public static final String ICON_PHONE = "icon-phone.png";
    public static final String ICON_SUPPORT = "icon-support.png";
    public static final String IMPORT = "import.gif";
    public static final String LIGHTBULB = "lightbulb.png";
    @Deprecated public static final String LITE_SMALL_ICON = "LiteIcon-25x16.png";
    @Deprecated public static final String LITE_SMALL_ICON_READONLY = "LiteIcon-25x16-readonly.png";
    public static final String LOADTEST = "loadtest.gif";
    public static final String LOADTEST_WIDE = "loadtest-wide.gif";
    public static final String LOADTEST_READONLY = "loadtest-readonly.gif";
    public static final String LOADTEST_CONFIG = "loadtest-config.gif";
    public static final String LOADTEST_CONFIG_WIDE = "loadtest-config-wide.gif";
    public static final String LOADTEST_CONFIG_READONLY = "loadtest-config-readonly.gif";
    /**
     * Same file as HALT, so both constants resolve to one URL and getImage hands back the same
     * cached Image for either.
     */
    public static final String LOADTEST_HALT_NOW = "halt.png";
    public static final String LOADTEST_RUN = "load-test.png";
    public static final String LOCK = "lock.gif";
    public static final String LOGO_16 = "logo16.png";
    public static final String LOGO_32 = "logo32.png";
    public static final String MAJOR_FEATURE_OFF = "major-off.png";
    public static final String MAJOR_FEATURE_ON = "major-on.png";
    public static final String MAJOR_FEATURE_DEMO = "major-demo.png";
    public static final String METRICS_ON = "metrics-on.png";
    public static final String METRICS_OFF = "metrics-off.png";
    public static final String MINOR_FEATURE_OFF = "minor-off.png";
    public static final String MINOR_FEATURE_ON = "minor-on.png";
    public static final String MINOR_FEATURE_DEMO = "minor-demo.png";
    public static final String NETWORK_ERROR = "networkError.gif";
    public static final String PART = "partField.png";
    public static final String PASS = "pass.gif";
    public static final String POST = "postField.png";
    public static final String PASTE = "paste.gif";
    public static final String PASTE_DISABLED = "paste-disabled.gif";
    public static final String PAUSE = "pause.png";
    public static final String PERCENT = "case_comp_percent.gif";
    public static final String PERCENT_DISABLED = "case_comp_percent-disabled.gif";
    public static final String PICTURE = "picture.gif";
    public static final String PLAY_SMALL = "play.gif";
    public static final String PLAY = "replay.png";
    public static final String PLAY_FAST = "replay-without-think-time.png";
    public static final String PLAY_PAGE = "replay-next-page.png";
    public static final String PLAY_TRANSACTION = "replay-next-url.png";
    public static final String PLAY_LARGE = "play-large.png";
    public static final String PLAY_LARGE_GLOW = "play-large-glow.png";
    public static final String PRINT = "print.gif";

    @Deprecated public static final String PRO_LITE_SMALL_ICON = "ProLiteIcon-25x16.png";

    /**
     * Names the same file as PRO_NOT_DEMO_SMALL_ICON, so both produce the same cached Image.
     */
    @Deprecated public static final String PRO_SMALL_ICON = "ProIcon-25x16.png";

    /**
     * replaces {@link #PRO_SMALL_ICON}
     */
    public static final String PRO_NOT_DEMO_SMALL_ICON = "ProIcon-25x16.png";

    @Deprecated public static final String PRO_SMALL_ICON_READONLY = "ProIcon-25x16-readonly.png";
    @Deprecated public static final String PRO_BANNER_MED = "ProBanner-54x44.png";
    public static final String PROPERTIES = "case_props.gif";
    public static final String PROPERTIES_DISABLED = "case_props-disabled.gif";
    public static final String QUERY_PARAM = "queryParam.png";
    public static final String RECORD = "record.png";
    public static final String RECORD_LARGE = "record-large.png";
    public static final String RECORD_HUGE_DIM = "record-huge-dim.png";
    public static final String RECORD_HUGE_DISABLED = "record-huge-disabled.png";
    public static final String RECORD_LARGE_GLOW = "record-large-glow.png";
    public static final String RECORD_HUGE_GLOW = "record-huge-glow.png";
    public static final String REDO = "redo.gif";
    public static final String REDO_DISABLED = "redo_disabled.gif";
    public static final String REFRESH = "refresh.gif";
    public static final String RENAME = "case_rename.gif";
    public static final String REPO_CLOSE = "repository-close.png";
    public static final String REPO_CREATE = "repository-new.png";
    public static final String REPO_OPEN = "repository-open.png";
    public static final String REPORT = "report.gif";
    public static final String REPORT_WIDE = "report-wide.gif";
    public static final String REPORT_READONLY = "report-readonly.gif";
    public static final String REPOSITORY = "repository.gif";
    public static final String REPOSITORY_READONLY = "repository-readonly.gif";
    public static final String REVERT = "revert.gif";
    public static final String REVERT_DISABLED = "revert_disabled.gif";
    public static final String SAVE = "repository-save.png";
    public static final String REWIND = "rewind.png";
    public static final String SECURE = "secure.gif";
    public static final String SERVER = "ServersView.gif";
    public static final String SHOW_IN_EDITOR = "up_edit.gif";
    public static final String SHOW_IN_EDITOR_DISABLED = "up_edit-disabled.gif";
    public static final String SHOW_RAW = "show_raw.gif";
    public static final String SORT = "case_sort.gif";
    public static final String SORT_DISABLED = "case_sort-disabled.gif";
    public static final String SPLASH_DEMO = "splash-demo.png";
    public static final String SPLASH_DEMO_EXPIRED = "splash-demo-expired.png";
    public static final String STOP = "stop.png";
    public static final String STOP_LARGE = "stop-large.png";
    public static final String STOP_HUGE = "stop-huge.png";
    public static final String TESTCASE = "testcase.gif";
    public static final String TESTCASE_WITH_ERROR = "testcase-error.gif";
    public static final String TESTCASE_READONLY = "testcase-readonly.gif";
    @Deprecated public static final String TESTCASE_PRO = "testcase-pro.gif";
    @Deprecated public static final String TESTCASE_PRO_READONLY = "testcase-pro-readonly.gif";
    public static final String TESTCASE_EMPTY = "testcase-empty.gif";
    public static final String TEXT = "text.gif";
    public static final String TREE_FLAT  = "tree_flat.gif";
    public static final String TREE_FULL  = "tree_full.gif";
    public static final String TREE_ABBREV  = "tree_abbreviated.gif";
    public static final String TREE_LEAF_PROMOTE  = "inher_co.gif";
    public static final String TREE_NODE_DOWN = "sub_co.gif";
    public static final String TREE_NODE_UP  = "super_co.gif";
    public static final String TRANSACTION_POST_PROCESSOR = "txn-processor.gif";
    public static final String UNDO = "undo.gif";
    public static final String UNDO_DISABLED = "undo_disabled.gif";
    public static final String UNLOCK = "unlock.gif";
    public static final String UNSORT = "unsort.gif";
    public static final String UNSORT_DISABLED = "unsort_disabled.gif";
    public static final String UP = "up.gif";
    public static final String UP_ARROW = "uparrow.png";
    public static final String UP_DOWN_ARROWS = "arrows.gif";
    public static final String VALIDATORS = "validators.gif";
    public static final String WINDOW_PROPS = "window-props.png";
    public static final String WINDOW_PROPS_HOVER = "window-props-highlight.png";
    public static final String WIRELESS = "wireless.png";
    public static final String WRENCH = "wrench.gif";
    public static final String XML_TAG = "xml-tag.gif";
    public static final String X_BLACK = "X-black.gif";

    public static final String NO_SCREENSHOT = "empty_screenshot.png";
    public static final String CLICK_TO_ENLARGE = "ClickToEnlageOverlay.png";
    public static final String CLICK_TO_ENLARGE_DOWN = "ClickToEnlageOverlay-MouseDown.png";

    // Browser icons
    public static final String EXPLORER_ICON = "explorer-icon.png";
    public static final String FIREFOX_ICON = "firefox-icon.png";
    public static final String CHROME_ICON = "chrome-icon.png";
    public static final String SAFARI_ICON = "safari-icon.png";
    public static final String UNKNOWN_BROWSER_ICON = "unknown-browser-icon.png";

    public static final String MAXIMIZE = "window-maximize.png";
    public static final String MAXIMIZE_HOVER = "window-maximize-highlight.png";
    public static final String RESTORE = "window-restore.png";
    public static final String RESTORE_HOVER = "window-restore-highlight.png";


    //
    // Constructor and Init
    //
    //
 
    private WPImageCache()
    {
        // Both placeholder fields are filled here, before any lookup can need them.
        _missingDesc = ImageDescriptor.getMissingImageDescriptor();
        _missing = _missingDesc.createImage();
    }

    public static WPImageCache getInstance()
    {
        // The check and assignment are not synchronized, so the instance should be requested from
        // one thread, such as the UI thread that also owns the Images.
        if (null == _instance)
        {
            _instance = new WPImageCache();
        }

        return _instance;
    }

    // bundle path and filename to URL that can be used all over the place.
    private URL getImageURL(String pathName, String fileName)
    {
        // Joins folder and file with "/"; for example ("icons/16x16", "pass.gif") gives the path
        // "icons/16x16/pass.gif".
        Path path = new Path(pathName + "/" + fileName);
        // Platform.find returns null when the bundle has no entry at that path; every caller turns
        // that null into the placeholder image or placeholder descriptor.
        return Platform.find(Platform.getBundle("com.dalvinia.wpicore"), path);
    }

    //
    // Images
    //

    public Image getImage(String pathName, String fileName)
    {
        // The resolved URL, not the file name, is the cache key, so two constants naming the same
        // file share one Image.
        URL imgUrl = getImageURL(pathName, fileName);

        // Unresolvable names are never added to the map, so each such call resolves again and
        // returns the shared placeholder.
        if (imgUrl == null)
        {
            return _missing;
        }

        Image img = _images.get(imgUrl);
        // A null entry (which overrideImage can store) or an Image disposed elsewhere is rebuilt
        // from the URL and replaces the old map entry, so callers never receive a disposed Image
        // from this path.
        if ((img == null) || img.isDisposed())
        {
            // The new Image belongs to the cache; it is released only by dispose or by
            // overrideImage replacing it.
            img = ImageDescriptor.createFromURL(imgUrl).createImage();
            _images.put(imgUrl, img);
        }

        return img;
    }

    public Image getImage(String fileName)
    {
        // Looks directly in "icons", not in a sized subfolder.
        return getImage(ICON_PATH, fileName);
    }
    

    public Image getImage(int size, String fileName)
    {
        // For size 24 this looks up the file in "icons/24x24".
        return getImage(getSizedIconPath(size), fileName);
    }


    public String getSizedIconPath(int size)
    {
        // Builds a square folder name from one number: 16 gives "icons/16x16". Any int is
        // accepted; a size with no matching folder just leads to the placeholder.
        return ICON_PATH + "/" + Integer.toString(size) + "x" + Integer.toString(size);
    }
    

    //
    // Image Descriptors
    //

    public ImageDescriptor getImageDescriptor(String pathName, String fileName)
    {
        // Unlike getImage, nothing here is cached: each call returns a new descriptor, and any
        // Image a caller creates from it is the caller's to dispose.
        URL imgUrl = getImageURL(pathName, fileName);
        if (imgUrl == null)
        {
            // The shared placeholder descriptor, built once in the constructor.
            return _missingDesc;
        }

        return ImageDescriptor.createFromURL(imgUrl);
    }

    public ImageDescriptor getImageDescriptor(String fileName)
    {
        // Looks in "icons", matching getImage(String).
        return getImageDescriptor(ICON_PATH, fileName);
    }
    

    public ImageDescriptor getImageDescriptor(int size, String fileName)
    {
        // Uses the same sized folder as getImage(int, String), for example "icons/48x48" for
        // MEDIUM.
        return getImageDescriptor(getSizedIconPath(size), fileName);
    }

    //
    // Images with overlay
    //

    public Image getImageWithOverlay(String base_image_name, String overlay_name)
    {
        // Order matters: ("testcase.gif", "error-icon-overlay.png") gives
        // "testcase.gif|error-icon-overlay.png", and swapping the arguments gives a different key
        // and a different composite.
        String key = base_image_name + "|" + overlay_name;
        Image image = _overlayed_images.get(key);
        // A cached composite is returned as is, without the disposal check getImage makes.
        if (null != image) {return image;}

        // Both names are looked up only in "icons"; if either is missing, the shared placeholder
        // stands in for it in the composite.
        Image base = getImage(base_image_name);
        Image overlay = getImage(overlay_name);

        // Index 0 of the overlay array is left null and the overlay goes at index 1, which
        // DecorationOverlayIcon draws at the top right. The size argument is taken from the base's
        // bounds, so a 16x16 base gives a 16x16 composite whatever the overlay's size. createImage
        // makes a new Image, owned by this map from here on.
        image = new DecorationOverlayIcon(base, new ImageDescriptor[] { null, ImageDescriptor.createFromImage(overlay) }, new Point(base.getBounds().width, base.getBounds().height)).createImage();
        _overlayed_images.put(key, image);
        
        return image;
    }

    
    
    //
    // Clean up
    //
    //

    void dispose()
    {
        // Entries can be null because overrideImage stores whatever Image it is given, including
        // null.
        for (Image img : _images.values())
        {
            if (img != null)
            {
                img.dispose();
            }
        }
        // Clearing the map means a later getImage reloads from the bundle instead of returning a
        // disposed Image.
        _images.clear();

        // The placeholder is not held in the map, so it has to be released on its own.
        _missing.dispose();
    }
    
    
    
    //
    // Other Stuff
    //
    //
    public void overrideImage(String name, Image img)
    {
    	// The key is the URL the file would resolve to under "icons", so a later getImage(name)
    	// for that file returns img. If the name does not resolve, getImage returns the
    	// placeholder before it looks at the map, so img is not returned.
    	URL imgUrl = getImageURL(ICON_PATH, name);
    	// The cache takes ownership of img: it is disposed by dispose or by the next override of
    	// the same name, and the Image it replaces is disposed right away. Any caller still
    	// holding the previous Image then has a disposed one.
    	Image previous = _images.put(imgUrl, img);
        if (previous != null)
        {
            previous.dispose();
        }
    }
}
