package com.talrania.android.utils.common;

/**
 * A file to upload: its content (an InputStream already opened, a content Uri, or null for an
 * empty document), its title (base name), its object name (file name with extension) and its
 * content type.
 */
public class FileInfo
{
    private final Object content;
    private final String title;
    private final String objectName;
    private final String contentType;

    public FileInfo(Object content, String title, String objectName, String contentType)
        {
        this.content = content;
        this.title = title;
        this.objectName = objectName;
        this.contentType = contentType;
        }

    public Object getContent()
        {
        return this.content;
        }

    public String getTitle()
        {
        return this.title;
        }

    public String getObjectName()
        {
        return this.objectName;
        }

    public String getContentType()
        {
        return this.contentType;
        }
}
