/*
 * Holds a CMIS document entry's file details: the content stream name (name2), the content type,
 * its parsed MimeType and the size. Its setters keep these in step: setting name2 updates the
 * MimeType extension and may fill in the content type, and setting the content type clears or
 * builds the MimeType. Entries are saved to JSON and loaded back under the numeric keys 101 to
 * 105. Upload and load work goes to the storage's root store and passes through
 * findCachedResponse. createAtomEntry wraps content in an AtomEntryStream.
 */
package com.talrania.android.utils.cmis.document;

import android.content.Context;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.EntryFilter;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.TransferTask;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.image.MimeType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentItem extends CmisEntry implements Serializable, Cloneable {

	/**
	 * These are extensions that setName2 strips when the name underneath still has an extension of
	 * its own.
	 */
	private static final String[] extensions = { "secomo" };

	private String name2 = "";
	private String contentType = null;
	private MimeType typeInfo = null;
	/**
	 * -1 means the size is unknown. toJson leaves it out and formatSize shows nothing.
	 */
	private long size = -1;

	public DocumentItem(String alternateUrl) {
		super(alternateUrl);
	}

	public DocumentItem(CmisEntry other) {
		super(other.workspaceId);
		copyFrom(other);
	}

	protected DocumentItem(CmisStorage cmisStorage, String alternateUrl, JSONObject jObject, long createdAt) {
		super(alternateUrl);
		loadFromJson(cmisStorage, jObject, createdAt);
	}

	/**
	 * The name and type are taken from objectId. Example: for objectId "report.pdf" with empty
	 * aspectId and typeId, the name becomes "report" and the type comes from the "pdf" extension.
	 * A dot at index 0, as in ".profile", counts as no extension, so the whole id becomes the
	 * name.
	 */
	public DocumentItem(String workspaceId, String parentPath, String typeId, String aspectId, String objectId, Object content) {
		super(workspaceId);

		setPath(parentPath);

		int lastDotIndex = FileUtils.lastDotIndex(objectId);
		if (lastDotIndex > 0) {
			if (StringUtils.isNullOrEmpty(aspectId))
				aspectId = objectId.substring(0, lastDotIndex);

			if (StringUtils.isNullOrEmpty(typeId)) {
				setTypeInfo(MimeType.fromExtension(objectId.substring(lastDotIndex + 1)));

				if (getTypeInfo() != null)
					typeId = getTypeInfo().toString();
			}
		} else if (StringUtils.isNullOrEmpty(aspectId))
			aspectId = objectId;

		setName(aspectId);
		setName2(objectId);

		// A type found from the extension wins here. When neither source gives a type and none is
		// set yet, the generic binary type is used.
		if (typeId != null)
			setContentType(typeId);
		else if (getContentType() == null)
			setContentType("application/octet-stream");

		setCreationDate(new Date());

		if (content instanceof File) {
			setSize(((File)content).length());
		} else if (content instanceof byte[]) {
			setSize(((byte[]) content).length);
		} else if (content instanceof String) {
			// For a String the size is its char count, not its encoded byte length. For an
			// InputStream it is available(), and an IOException leaves the size at -1.
			setSize(((String) content).length());
		} else if (content instanceof InputStream) {
			try {
				setSize(((InputStream)content).available());
			} catch (IOException ignore) {}
		}
	}

	@Override
	public boolean hasEncryption() {
		return getEncryptionAlgorithm() != null;
	}

	/**
	 * Cancels pending uploads of this entry, then submits a new upload task.
	 */
    public Task upload(CmisStorage cindex, CmisItem into_folder, String title,
                                                      Object content, int versioningState, boolean createAsCopy,
                                                      CryptoService crypto, long cacheValidity, CmisEventListener listener)
			throws RepositoryException, InterruptedException {

		// Earlier uploads are stopped only for an entry that already has an id2. Each upload
		// transfer not yet cancelled is cancelled, and its matching document-cache task, if any,
		// is aborted before the new upload is created.
		if (getId2() != null && cindex.getFileCache() != null) {
			List<TransferTask> transfers = cindex.getFileCache().findAll(this, CacheJob.Operation.upload);
			if (transfers != null && !transfers.isEmpty()) {
				TransferManager dcj = cindex.getDocumentCache();
				for (TransferTask transfer : transfers) {
					if (!transfer.isCancelled()) {
					    transfer.cancel();
						if (dcj != null) {
						    Task tdj = dcj.findTaskForJob(transfer);
							if (tdj != null)
								tdj.abort();
						}
					}
				}
			}
		}

		return cindex.findCachedResponse(
                cindex.getRootStore().createUpload(cindex, into_folder, this, title, content,
				versioningState, createAsCopy, crypto, cacheValidity, listener));
	}

	public Task loadTask(
	        CmisStorage cindex, String title, EntryFilter ef, CryptoService crypto, long cacheValidity,
            CmisEventListener listener) throws RepositoryException, InterruptedException {

		return cindex.findCachedResponse(cindex.getRootStore().createFileLoad(cindex, this, title, ef, crypto, cacheValidity, listener));
	}

	public DocumentItem copy2() {
		return new DocumentItem(this);
	}

	public AtomEntryStream createAtomEntry(InputStream istm) throws IOException {
		return new AtomEntryStream(this, istm);

	}

	@Override
	public String getTypeLabel(final Context c, int fallbackStrId) {
		// The type name comes first. When it is missing, a fallbackStrId >= 0 picks a string
		// resource; otherwise the MimeType, then the raw content type, then "" is used. The
		// extension is appended either way, as in "PDF (.pdf)".
		String type_name = getTypeName();
		if (StringUtils.isNullOrEmpty(type_name)) {
			if (fallbackStrId >= 0)
				type_name = c.getString(fallbackStrId);
			else {
				if (getTypeInfo() != null)
					type_name = getTypeInfo().toMimeString();
				else if (getContentType() != null)
					type_name = getContentType();
				else
					type_name = "";
			}
		}

		if (!StringUtils.isNullOrEmpty(getExtension()))
			type_name += " (." + getExtension() + ")";

		return type_name;
	}

	@Override
	public void copyFrom(CmisEntry from) {
		// Name2 is set first because setName2 can fill in typeInfo and contentType. The calls
		// after it then overwrite both with the other entry's values.
		super.copyFrom(from);

		if (from instanceof DocumentItem) {
			DocumentItem other = (DocumentItem) from;
			setName2(other.getName2());
			setContentType(other.getContentType());
			setSize(other.getSize());
			MimeType otherType = other.getTypeInfo();
			// The MimeType is rebuilt through parse from the other entry's MIME string and
			// extension, rather than assigned from the other entry's object.
			setTypeInfo(otherType != null ? MimeType.parse(otherType.toMimeString(), otherType.getExtension()) : null);
		}
	}

	@Override
	protected void loadFromJson(CmisStorage cmisStorage, JSONObject jObject, long createdAt) {
		super.loadFromJson(cmisStorage, jObject, createdAt);

		// The current values serve as defaults, so keys missing from the JSON leave those fields
		// unchanged.
		String name2 = getName2();
		long size = getSize();
		String content_type = getContentType();

		setName2(jObject.optString("101", name2));
		setSize(jObject.optLong("104", size));
		setContentType(jObject.optString("102", content_type));
		// Key "103" holds the MIME string. It is parsed together with the extension of name2 when
		// there is one.
		if (jObject.has("103")) {
			if (getName2() != null)
				setTypeInfo(MimeType.parse(jObject.optString("103", null), FileUtils.getExtension(getName2())));
			else
				setTypeInfo(MimeType.parse(jObject.optString("103", null)));
		}
	}

	public void setTypeInfo(MimeType typeInfo) {
		this.typeInfo = typeInfo;
	}

	public void setName2(String name2) {
		// Example: "a.pdf.secomo" becomes "a.pdf". "a.secomo" stays as it is, because "a" has no
		// extension.
		if (StringUtils.equalsAnyIgnoreCase(FileUtils.getExtension(name2),extensions)) {

			String base2 = name2.substring(0, FileUtils.lastDotIndex(name2));
			if (FileUtils.getExtension(base2) != null)
				name2 = base2;
		}

		// A name without an extension does not replace a stored name that only adds the extension.
		// Example: with "a.pdf" stored, setName2("a") keeps "a.pdf".
		if (this.name2 == null || !this.name2.equals(name2 + "." + FileUtils.getExtension(this.name2)))
			this.name2 = name2;


		// The name's extension is copied into the existing MimeType, or a new one is made from it.
		// The content type is filled from that MimeType only if none is set.
		if (getName2() != null) {
			String ext = FileUtils.getExtension(getName2());
			if (ext != null) {
				if (getTypeInfo() != null)
					getTypeInfo().setExtension(ext);
				else
					setTypeInfo(MimeType.fromExtension(ext));
				if (getTypeInfo() != null && getContentType() == null)
					setContentType(getTypeInfo().toString());
			}
		}
	}

	/**
	 * Reserved for content stream name
	 */
	public String getName2() {
		return this.name2;
	}

	public String formatSize(Context context, int has_size_id) {
        // A resource string decides whether sizes use a dot separator.
        boolean useDotSeparator = !context.getString(ResourceIds.StringRes.StrCommaSeparator).equals(",");
		// The size is shown only for a local file whose type id is not "cmis:document" and whose
		// size is known. In all other cases the result is "".
		return this.hasLocalFile() && !hasTypeId("cmis:document") && getSize() >= 0 ? FileUtils.formatSize(getSize(), has_size_id, useDotSeparator, true) : "";
	}

	@Override
	protected JSONObject toJson(List<CmisEntry> flat_tree_out) throws JSONException {
		JSONObject jObject = super.toJson(flat_tree_out);

		// Key "105" is always written as true for documents.
		jObject.put("105", true);

		if (!StringUtils.isNullOrEmpty(getName2()))
			jObject.put("101", getName2());
		if (getSize() >= 0)
			jObject.put("104", getSize());
		if (!StringUtils.isNullOrEmpty(getContentType()))
			jObject.put("102", getContentType());
		if (getTypeInfo() != null)
			jObject.put("103", getTypeInfo().toMimeString());

		return jObject;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public void setAlternateUrl(URL alternateUrl) {
		super.setAlternateUrl(alternateUrl);
		// When name2 is null, the last path segment of the URL becomes the name. A URL file with
		// no slash past index 0, or an empty segment, leaves name2 null.
		if (getName2() == null && getAlternateUrl() != null) {
			String url_file = getAlternateUrl().getFile();
			if (url_file != null) {
				int last_slash = url_file.lastIndexOf('/');
				if (last_slash > 0) {
					String file = url_file.substring(last_slash + 1);
					if (!StringUtils.isNullOrEmpty(file))
						this.name2 = file;
				}
			}
		}
	}

	public String getExtension() {
		// The MimeType's extension is preferred, with the extension of name2 as the fallback.
		return getTypeInfo() != null && getTypeInfo().getExtension() != null ? getTypeInfo().getExtension() : getName2() == null ? null : FileUtils.getExtension(getName2());
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
		// A null type clears typeInfo. A non-null type builds typeInfo only when none exists, and
		// an existing one is kept.
		if (contentType == null)
			setTypeInfo(null);
		else if (getTypeInfo() == null)
			setTypeInfo(MimeType.parse(contentType, getExtension()));
	}

	@Override
	public Object clone() {
		return copy2();
	}

	@Override
	public int compareTo(Object another) {
		return compareToEntry((CmisEntry) another);
	}

	public String getContentType() {
		return this.contentType;
	}

	public MimeType getTypeInfo() {
		return typeInfo;
	}

	public long getSize() {
		return size;
	}

	@Override
	public int compareToEntry(CmisEntry entry) {
		// A non-document always compares as smaller than this entry, which returns 1.
		if (entry instanceof DocumentItem)
			return super.compareToEntry(entry);
		else
			return 1;
	}

	@Override
	public CmisEntry copy() {
		return copy2();
	}

	@Override
	public String toString() {
		return DocumentItem.class.getSimpleName() + " " + super.toString() + " [" + getAlternateUrl() + "]";
	}
}
