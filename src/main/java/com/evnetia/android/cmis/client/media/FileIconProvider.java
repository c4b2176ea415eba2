/*
 * Base icon provider holding two fallback drawables plus a by-name resource id cache for
 * subclasses. getFileIcon and getFolderIcon simply return the fallbacks, and subclasses replace
 * either the fields or the methods. getFileTypeIcon works differently: it maps a document to a
 * string resource that names its type. It checks url documents first, then the specific mime kind,
 * then the broad category, and returns 0 when nothing matches.
 */
package com.evnetia.android.cmis.client.media;

import android.content.Context;

import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.R;

public abstract class FileIconProvider
{

    private final static Log2 log = Log2.getLogger(FileIconProvider.class);

    /**
     * Set to defaults in the constructor; subclasses may overwrite them after calling super, as
     * ExtensionIconProvider does.
     */
    protected int folderIconRes;
    protected int fileIconRes;

    /**
     * Lets subclasses resolve drawables by name, as ExtensionIconProvider does with "ic_file_"
     * names.
     */
    protected final ViewUtils.ResourceIdCache resources;

    public FileIconProvider(final Context ctx)
    {
        resources = new ViewUtils.ResourceIdCache(ctx);
        folderIconRes = R.drawable.ic_file_folder;
        fileIconRes = R.drawable.ic_file;
    }

    public int getFileIcon(final Context ctx, final DocumentItem item)
    {
        return fileIconRes;
    }

    public int getFolderIcon(final Context ctx, final CmisItem item)
    {
        return folderIconRes;
    }

    /**
     * Returns a string resource id for a type label, not a drawable id, so the result is meant for
     * text.
     */
    public int getFileTypeIcon(final Context ctx, final DocumentItem item)
    {
        // Checked before the mime type, so any document UrlUtils treats as a link is labelled a
        // hyperlink regardless of its type info.
        if (UrlUtils.isUrlFile(item))
        {
            return R.string.StrHyperlink;
        }
        else
        {
            final MimeType type = item.getTypeInfo();
            if (type != null)
            {

                // Specific kinds win over categories. Example: kind MS_WordX returns
                // StrMicrosoftWordDocument without consulting the category.
                switch (type.getKind())
                {
                    case Pdf:
                        return R.string.StrFilePDFDocument;
                    case MS_Word:
                    case MS_WordX:
                        return R.string.StrMicrosoftWordDocument;
                    case MS_Excel:
                    case MS_ExcelX:
                        return R.string.StrMicrosoftExcelDocument;
                    case MS_PowerPoint:
                    case MS_PowerPointX:
                        return R.string.StrMicrosoftPowerPointPresentation;
                    case MS_Access:
                        return R.string.StrMicrosoftAccessDatabase;
                    case MS_Access_Project:
                        return R.string.StrMicrosoftAccessProject;
                    case MS_Project:
                        return R.string.StrMicrosoftProject;
                    case MS_Visio:
                        return R.string.StrMicrosoftVisioDrawing;
                    case Html:
                    case XHtml:
                        return R.string.StrFileHTML;
                    case Rtf:
                    case Richtext:
                        return R.string.StrFileRichtext;
                    case Xml:
                        return R.string.StrFileRichtext;
                    case OD_Text:
                        return R.string.StrOpenDocumentText;
                    case OD_Spreadsheet:
                        return R.string.StrOpenDocumentSpreadsheet;
                    case OD_Presentation:
                        return R.string.StrOpenDocumentPresentation;
                    case OD_Formular:
                        return R.string.StrOpenDocumentFormel;
                    case OD_Graphics:
                        return R.string.StrOpenDocumentDrawing;
                    case Flash:
                        return R.string.StrFileFlash;
                    default:
                        // Only kinds not listed above reach this switch. Example: an unlisted kind
                        // whose category is Image returns StrImage.
                        switch (type.getCategory())
                        {
                            case Image:
                                return R.string.StrImage;
                            case Text:
                                return R.string.StrFileText;
                            case Audio:
                                return R.string.StrAudio;
                            case Video:
                                return R.string.StrVideo;
                            default:
                                break;
                        }
                }
            }
        }

        // 0 when there is no type info or neither switch matched; callers must treat 0 as no
        // label.
        return 0;
    }

}
