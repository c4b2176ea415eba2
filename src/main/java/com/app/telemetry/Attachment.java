package com.app.telemetry;

import java.io.Serializable;

/**
 * A file sent to the collector with a report (screenshot, system information). The report key
 * ties it to the report's events; attachments built before the report exists get it from
 * Telemetry.attach.
 */
public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String reportKey;
	private final String fileName;
	private final String mimeType;
	private final byte[] content;

	public Attachment(String reportKey, String fileName, String mimeType, byte[] content) {
		this.reportKey = reportKey;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.content = content;
	}

	public Attachment(String fileName, String mimeType, byte[] content) {
		this(null, fileName, mimeType, content);
	}

	public String getReportKey() {
		return reportKey;
	}

	void setReportKey(String reportKey) {
		this.reportKey = reportKey;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getContent() {
		return content;
	}
}
