/*
 * Static helpers for the client's cache folder and for sharing repository entries as links. Cache
 * size and cleanup take the folder from the application config and can widen to its parent folder.
 * The link helpers render a UrlTemplate for an entry into plain text. They can also wrap that text
 * in a small HTML document, optionally with an inline thumbnail, which the clipboard and share
 * actions use. Many methods return null, false or -1 instead of failing when an argument is null.
 */
package com.evnetia.cookie;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.appconfig.MobileAppConfig.OrderByCategory;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.media.ThumbnailQueue;
import com.evnetia.android.cmis.client.media.ThumbnailRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;

public abstract class LinkUtils {

    /**
     * Returns -1 when cacheDir is null. In recursive mode, when the cache folder sits in a
     * subdirectory, the parent folder is measured so that the whole cache tree counts.
     */
    public static long getFileSize(CacheDirectory cacheDir, boolean recursive) {
        long result = -1;
        if (cacheDir != null) {
            File cacheFolder = cacheDir.getCacheDir();
            if (recursive) {
                if (cacheDir.hasSubDirectory()) {
                    cacheFolder = cacheFolder.getParentFile();
                }
            }
            result = FileUtils.getDirectorySize(cacheFolder, recursive);
        }
        return result;
    }

    /**
     * The item's own order setting wins. The value from the client's session is the default and is
     * also used for a null item.
     */
    public static OrderByCategory resolveTemplate(CmisItem item) {
        OrderByCategory sort = getClient().getSession().getMobileAppConfiguration();
        if (item != null) {
            OrderByCategory x = item.getOrderBy();
            if (x != null) {
                sort = x;
            }
        }
        return sort;
    }

    private static CmisClientApp getClient() {
        return CmisClientApp.getInstance();
    }

    public static CharSequence bitmapToBase64(Bitmap thumbnail) {
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        // Encodes the bitmap as JPEG at quality 100 before Base64, so the result fits the
        // data:image/jpg URI built below.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, temp);
        return Base64.encode(temp.toByteArray());
    }

    private static String formatSizeSuffix(long filesize) {
        String suffix = ""; //$NON-NLS-1$
        // A size of zero, or the -1 from a missing cache folder, gives an empty suffix, so callers
        // can append the result directly.
        if (filesize > 0) {
            suffix = " (" + FileUtils.formatSize(filesize, 2) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return suffix;
    }

    public static String renderText(UrlTemplate template, CmisStorage cmisStorage, CmisEntry cmisEntry) {
        String text = null;
        // Returns null if any argument is null; otherwise returns the template rendered for the
        // entry.
        if (template != null && cmisStorage != null && cmisEntry != null) {
            text = template.renderEntry(0, cmisStorage, cmisEntry).toString();
        }
        return text;
    }

    public static String buildHtmlLink(Session session, UrlTemplate template, CmisStorage cmisStorage, CmisEntry cmisEntry, boolean isFolio, long timeout) {
        String result = null;
        if (session != null && template != null && cmisStorage != null && cmisEntry != null) {
            String url = renderText(template, cmisStorage, cmisEntry);
            // An empty rendered URL gives null rather than a link with no target.
            if (!StringUtils.isNullOrEmpty(url)) {
                String imgref = ""; //$NON-NLS-1$
                // Only the isFolio case fetches a thumbnail. Both callers in this class pass
                // false, so their HTML has no image.
                if (isFolio) {
                    ThumbnailQueue thumbnailQueue = session.getThumbnailQueue();
                    if (thumbnailQueue != null) {
                        try {
                            // Requests the thumbnail with the given timeout. Any throwable in this
                            // block is caught below and leaves imgref empty.
                            ThumbnailRequest req = thumbnailQueue.requestThumbnail(4, cmisStorage, cmisEntry, true, 32, true, null, null, timeout);
                            Throwable error = req.getFailure();
                            // A cancellation or an offline error drops only the image, not the
                            // link.
                            boolean isCancelled = error instanceof RepositoryException.ActionCanceledException || CmisConnection.isOfflineError(error);
                            if (!isCancelled) {
                                Bitmap bitmap = req.onDiscard();
                                ImageResource file = req.getThumbnailFile();
                                String href = null;
                                URL uri = null;
                                if (bitmap != null) {
                                    // The returned bitmap is preferred and embedded inline as a
                                    // data URI. The thumbnail file's URL is used only when no
                                    // bitmap came back.
                                    href = "data:image/jpg;base64," + bitmapToBase64(bitmap).toString(); //$NON-NLS-1$
                                }
                                if (file != null) {
                                    uri = file.getUrl();
                                }
                                href = (href != null) ? href : uri.toString();
                                if (href != null) {
                                    // Renders a 16 by 16 icon with the entry type name as alt
                                    // text, followed by a non-breaking space before the anchor.
                                    imgref = "<img border=0 width=" + 16 + " height=" + 16 + " src='" + href + "' " + "alt='" + cmisEntry.getTypeName() + "'></img>&nbsp;"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                }
                            }
                        } catch (Throwable ex) {
                            // the link is rendered without an image
                        }
                    }
                }
                // Puts the optional icon and an anchor into a minimal HTML document. The anchor
                // points at the rendered URL and is labelled with the entry name.
                result = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD W3 HTML//EN\">" + "<HTML>" + "<BODY>" + imgref + "<a href='" + url + "'>" + cmisEntry.getName() + "</a><br/>" + "</BODY>" + "</HTML>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
            }
        }
        return result;
    }

    public static String buildLinkUrl(URL entryUrl, String entryId) {
        String resultUrl = null;
        if (!StringUtils.isNullOrEmpty(entryId)) {
            // The link template comes from the service.cmis.linkurl property. The result stays
            // null without that property, with an empty entryId, or when there is no session or
            // storage.
            String tpl = getClient().getProperties().getProperty("service.cmis.linkurl", null); //$NON-NLS-1$
            if (tpl != null && tpl.length() > 0) {
                Session session = getSession();
                if (session != null) {
                    CmisStorage repo = session.getStorage();
                    if (repo != null) {
                        UrlTemplate template = new UrlTemplate(Integer.MAX_VALUE, repo.getPath(), tpl, false);
                        // A temporary entry that carries only the alternate URL and the id is
                        // enough for the template to render the link.
                        CmisEntry cmisEntry = new CmisEntry(null);
                        cmisEntry.setAlternateUrl(entryUrl);
                        cmisEntry.setId(entryId);
                        resultUrl = template.renderEntry(0, repo, cmisEntry).toString();
                    }
                }
            }
        }
        return resultUrl;
    }

    /**
     * In recursive mode a non-empty subDirectory moves the deletion up to the parent folder. The
     * result is true when every file found there was deleted; folders are kept.
     */
    public static boolean deleteFile(CacheDirectory cacheDir, String subDirectory, boolean recursive) {
        boolean deleted = false;
        if (cacheDir != null) {
            File cacheFolder = cacheDir.getCacheDir();
            if (recursive) {
                // Unlike getFileSize, which asks the CacheDirectory, this method decides the
                // parent step from the subDirectory string.
                if (!StringUtils.isNullOrEmpty(subDirectory)) {
                    cacheFolder = cacheFolder.getParentFile();
                }
            }
            deleted = deleteFiles(cacheFolder, recursive);
        }
        return deleted;
    }

    private static boolean deleteFiles(File folder, boolean recursive) {
        boolean ok = true;
        // A null folder, or a listing that returns null, leaves ok true because no deletion
        // failed.
        File[] children = (folder != null) ? folder.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    if (recursive) {
                        // The recursive call comes before && so that an earlier failure does not
                        // short-circuit the deletion of the remaining files.
                        ok = deleteFiles(child, true) && ok;
                    }
                } else {
                    ok = child.delete() && ok;
                }
            }
        }
        return ok;
    }

    public static boolean copyToClipboard(Session session, UrlTemplate template, CmisStorage cmisStorage, CmisEntry cmisEntry, long timeout) {
        boolean retval = false;
        if (session != null && template != null && cmisStorage != null && cmisEntry != null) {
            ClipboardManager clipboard = (ClipboardManager) getClient().getSystemService(Context.CLIPBOARD_SERVICE);
            String text = renderText(template, cmisStorage, cmisEntry);
            ClipData clip = null;
            // API 16 and later get an HTML clip with the plain text as its fallback. Older
            // releases get the plain text only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                clip = ClipData.newHtmlText("HTML Text", text, buildHtmlLink(session, template, cmisStorage, cmisEntry, false, timeout));
            } else {
                clip = ClipData.newPlainText("PLAIN Text", text);
            }
            clipboard.setPrimaryClip(clip);
            retval = true;
        }
        return retval;
    }

    /**
     * Clears the configured cache. In recursive mode, the configured subdirectory name decides
     * whether the parent folder's files are removed as well.
     */
    public static boolean clearCache(boolean recursive) {
        CacheDirectory cacheDir = getClient().getConfig().getCacheDirectory();
        String subDirectory = getClient().getConfig().getSubDirectory();
        return deleteFile(cacheDir, subDirectory, recursive);
    }

    public static long getCacheSize(boolean recursive) {
        CacheDirectory cacheDir = getClient().getConfig().getCacheDirectory();
        return getFileSize(cacheDir, recursive);
    }

    /**
     * Returns null when no client instance exists; otherwise the client's config object serves as
     * the session.
     */
    private static Session getSession() {
        Session session = null;
        if (getClient() != null) {
            session = getClient().getConfig();
        }
        return session;
    }

    /**
     * Example: a null cacheDir gives a size of -1 and therefore an empty string.
     */
    public static String getFormattedSize(CacheDirectory cacheDir, boolean recursive) {
        long filesize = getFileSize(cacheDir, recursive);
        return formatSizeSuffix(filesize);
    }

    public static boolean sendLink(Session session, UrlTemplate urlTemplate, CmisStorage cmisStorage, CmisEntry item, boolean useThumbnail, long timeout) {
        boolean retval = false;
        if (session != null && urlTemplate != null && cmisStorage != null && item != null) {
            String text = renderText(urlTemplate, cmisStorage, item);
            // The HTML link is built without a thumbnail; useThumbnail is passed on to shareEntry
            // instead.
            String html = buildHtmlLink(session, urlTemplate, cmisStorage, item, false, timeout);
            session.shareEntry(item, null, null, null, item.getName(), text, html, useThumbnail, timeout);
            retval = true;
        }
        return retval;
    }

    /**
     * Works like getFormattedSize, but for the cache directory from the application config.
     */
    public static String getFormattedCacheSize(boolean recursive) {
        long filesize = getCacheSize(recursive);
        return formatSizeSuffix(filesize);
    }

}
