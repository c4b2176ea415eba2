/*
 * Maps media-type strings and file extensions to a pair of labels, a broad MimeCategory and a
 * specific MimeKind, and compares the values that result. parse splits a "type/subtype" string at
 * its first slash. It takes the category from the type, and the kind plus a suggested extension
 * from the subtype. fromExtension, and fromFile through it, go the other way: each known extension
 * builds a value with a fixed type and subtype string, and anything else gives null. matches
 * treats All in the receiver as a wildcard, and compare/compareTo order values by enum declaration
 * order. The two lookup chains are separate lists, so an entry added to one is not seen by the
 * other.
 */
package com.talrania.android.utils.image;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * Only setExtension changes a field after construction. Comparable is implemented without a type
 * argument, so compareTo receives Object and casts it, and any argument that is not a MimeType
 * throws ClassCastException there. Every field is a String or one of the nested enums, which is
 * what lets Serializable work without extra code.
 */
public class MimeType implements Serializable, Comparable {

    /**
     * Specific format: chosen from the subtype by parse, or fixed per extension by fromExtension.
     * MimeKind.All marks a subtype wildcard that matches uses.
     */
    private MimeKind kind;
    /**
     * Broad group taken from the type part alone. All marks a "*" type and Other marks any type
     * parse does not list.
     */
    private MimeCategory category;
    /**
     * Suggested or actual extension. It is parse's table value or the caller's default, or the
     * argument to fromExtension in its original case. It can be null and changes through
     * setExtension. equals compares it, but hashCode ignores it.
     */
    private String extension;
    /**
     * Text after the first slash exactly as passed to parse, not lowercased, so toMimeString gives
     * back the caller's own spelling.
     */
    private String subtype;
    /**
     * Text before the first slash as given to parse, or the literal type fromExtension chooses.
     * When null, toMimeString builds the type from category instead.
     */
    private String type;

    /**
     * Stores all five arguments as given, with no checks. Category comes before kind in the
     * parameter list, while mainType, subType and ext go to type, subtype and extension. A null
     * category or kind later makes compare throw NullPointerException inside Enum.compareTo.
     */
    public MimeType(MimeCategory category, MimeKind kind,
                    String mainType, String subType, String ext) {
        this.extension = ext;
        this.kind = kind;
        this.subtype = subType;
        this.category = category;
        this.type = mainType;
    }

    /**
     * Returns null in two cases: when FileUtils.getFileExtension yields null, and when
     * fromExtension does not know the extension. Callers must therefore check the result either
     * way. Only the extension string is used for the lookup.
     */
    public static MimeType fromFile(File f) {

        String ext = FileUtils.getFileExtension(f);

        // The null check keeps a null extension away from fromExtension, which calls
        // StringUtils.toLower and then equals on the result.
        if (ext == null)
            return null;
        else
            return fromExtension(ext);

    }

    /**
     * Same as parse(mimeType, null). The stored extension therefore comes only from the subtype
     * table, and is null for "*" or unknown subtypes.
     */
    public static MimeType parse(String mimeType) {
        return parse(mimeType, null);
    }

    /**
     * Returns null when mimeType is null or when its first slash is missing or at index 0. In
     * every other case it returns a value. The category comes from the part before the slash, and
     * the kind and default extension from the part after it; the two are decided independently, so
     * "text/pdf" yields category Text with kind Pdf. A non-null defaultExt replaces the table's
     * extension.
     */
    public static MimeType parse(String mimeType, String defaultExt) {
        // Stays null unless a slash is found after index 0.
        MimeType mime = null;
        if (mimeType != null) {
            // indexOf finds the first slash. For "a/b/c" the type is "a" and the subtype "b/c",
            // which equals no literal below and ends as MimeKind.Other.
            int pos = mimeType.indexOf('/');
            // pos > 0 rejects both -1 (no slash) and 0 (empty type, as in "/png"). A trailing
            // slash as in "image/" still passes, with an empty subtype.
            if (pos > 0) {
                // The raw pieces keep the caller's case and are what the result stores. Only the
                // lowered copies are compared against the lowercase literals below, so "Image/PNG"
                // is classified from "image" and "png" but prints back as "Image/PNG".
                String rawType = mimeType.substring(0, pos);
                String rawSubType = mimeType.substring(pos + 1);
                // This method does no trimming or parameter splitting. Whatever follows the slash
                // is compared as one whole string.
                String mime_type = StringUtils.toLower(rawType, false);
                String sub_type = StringUtils.toLower(rawSubType, false);

                // Both start as Other, so a string that misses every comparison still yields a
                // value instead of null.
                MimeKind k = MimeKind.Other;
                MimeCategory c = MimeCategory.Other;

                // Category depends only on the type part, and a type outside this list leaves
                // Other. "*" gives All, which matches treats as accepting any category.
                if (mime_type.equals("*"))
                    c = MimeCategory.All;
                else if (mime_type.equals("image"))
                    c = MimeCategory.Image;
                else if (mime_type.equals("video"))
                    c = MimeCategory.Video;
                else if (mime_type.equals("text"))
                    c = MimeCategory.Text;
                else if (mime_type.equals("audio"))
                    c = MimeCategory.Audio;
                else if (mime_type.equals("application"))
                    c = MimeCategory.Application;
                else if (mime_type.equals("multipart"))
                    c = MimeCategory.MultiPart;

                // Declared without a value. Every branch below assigns it, which Java's
                // definite-assignment check requires before the constructor call reads it.
                String defaultExtension;

                if (sub_type.equals("*")) {
                    k = MimeKind.All;
                    defaultExtension = null;
                } else if (sub_type.equals("vnd.ms-excel")
                        || sub_type.equals("msexcel")
                        || sub_type.equals("x-msexcel")
                        || sub_type.equals("x-ms-excel")
                        || sub_type.equals("x-dos_ms_excel")
                        || sub_type.equals("xls")
                        || sub_type.equals("x-xls")
                        || sub_type.equals("excel")
                        || sub_type.equals("vnd.excel")) {
                    // These nine literals are the same set matchesOffice(sub_type, "excel", "xls")
                    // would accept. For example, "x-msexcel" and "xls" both give MS_Excel with
                    // "xls".
                    k = MimeKind.MS_Excel;
                    defaultExtension = "xls";
                } else if (sub_type
                        .equals("vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                        || sub_type
                        .equals("vnd.ms-excel.sheet.macroenabled.12")
                        || sub_type
                        .equals("vnd.openxmlformats-officedocument.spreadsheetml.template")
                        || sub_type
                        .equals("vnd.ms-excel.template.macroenabled.12")
                        || sub_type
                        .equals("vnd.ms-excel.sheet.binary.macroenabled.12")
                        || sub_type
                        .equals("vnd.ms-excel.addin.macroenabled.12")) {
                    // All six subtypes, template and add-in variants included, collapse into
                    // MS_ExcelX with "xlsx". The suggested extension can therefore differ from the
                    // file's real one; passing defaultExt keeps the real one.
                    k = MimeKind.MS_ExcelX;
                    defaultExtension = "xlsx";
                } else if (sub_type.equals("vnd.ms-powerpoint")
                        || sub_type.equals("mspowerpoint")
                        || sub_type.equals("x-mspowerpoint")
                        || sub_type.equals("x-ms-powerpoint")
                        || sub_type.equals("x-dos_ms_powerpoint")
                        || sub_type.equals("ppt")
                        || sub_type.equals("x-ppt")
                        || sub_type.equals("powerpoint")
                        || sub_type.equals("vnd.powerpoint")) {
                    // The same nine spellings matchesOffice(sub_type, "powerpoint", "ppt") would
                    // produce, written out in full. "x-ppt" and "powerpoint" both give
                    // MS_PowerPoint with "ppt".
                    k = MimeKind.MS_PowerPoint;
                    defaultExtension = "ppt";
                } else if (sub_type
                        .equals("vnd.openxmlformats-officedocument.presentationml.presentation")
                        || sub_type
                        .equals("vnd.ms-powerpoint.presentation.macroenabled.12")
                        || sub_type
                        .equals("vnd.openxmlformats-officedocument.presentationml.slideshow")
                        || sub_type
                        .equals("vnd.ms-powerpoint.slideshow.macroenabled.12")
                        || sub_type
                        .equals("vnd.openxmlformats-officedocument.presentationml.template")) {
                    // Presentation, slideshow and template variants all become MS_PowerPointX with
                    // "pptx". fromExtension goes the other way with three distinct subtypes, for
                    // pptx, ppsx and potx.
                    k = MimeKind.MS_PowerPointX;
                    defaultExtension = "pptx";
                } else if ((sub_type.equals("vnd.ms-word"))
                        || sub_type.equals("msword")
                        || sub_type.equals("x-msword")
                        || sub_type.equals("x-ms-word")
                        || sub_type.equals("x-dos_ms_word")
                        || sub_type.equals("doc")
                        || sub_type.equals("x-doc")
                        || sub_type.equals("word")
                        || sub_type.equals("vnd.word")) {
                    // The nine literals equal what matchesOffice(sub_type, "word", "doc") would
                    // accept. None of them equals an MS_WordX subtype, so this branch coming first
                    // changes no result.
                    k = MimeKind.MS_Word;
                    defaultExtension = "doc";
                } else if (matchesOffice(sub_type, "project", "mpp")
                        || sub_type.equals("msproj")) {
                    // matchesOffice expands "project" and "mpp" into nine spellings, for example
                    // "vnd.ms-project", "x-ms-project", "mpp" and "x-mpp". "msproj" is not among
                    // them, so it is listed separately.
                    k = MimeKind.MS_Project;
                    defaultExtension = "mpp";
                } else if (matchesOffice(sub_type, "visio", "vsd")
                        || sub_type.equals("visio.drawing")) {
                    // Here the nine spellings come from "visio" and "vsd", for example "vnd.visio"
                    // and "x-vsd", plus "visio.drawing". fromExtension builds "vnd.visio" for vsd,
                    // which this branch maps back to MS_Visio.
                    k = MimeKind.MS_Visio;
                    defaultExtension = "vsd";
                } else if (sub_type.equals("vnd.ms-access")
                        || sub_type.equals("msaccess")
                        || sub_type.equals("x-msaccess")
                        || sub_type.equals("x-ms-access")
                        || sub_type.equals("x-dos_ms_access")
                        || sub_type.equals("mdb")
                        || sub_type.equals("x-mdb")
                        || sub_type.equals("access")
                        || sub_type.equals("vnd.access")) {
                    // The same nine-string set matchesOffice(sub_type, "access", "mdb") would
                    // accept, giving MS_Access with "mdb".
                    k = MimeKind.MS_Access;
                    defaultExtension = "mdb";
                } else if (sub_type.equals("adp") || sub_type.equals("x-adp")) {
                    // Only "adp" and "x-adp" reach MS_Access_Project. fromExtension produces
                    // "application/adp" for the adp extension, which parses back here.
                    k = MimeKind.MS_Access_Project;
                    defaultExtension = "adp";
                } else if (sub_type
                        .equals("vnd.openxmlformats-officedocument.wordprocessingml.document")
                        || sub_type
                        .equals("vnd.ms-word.document.macroenabled.12")
                        || sub_type
                        .equals("vnd.openxmlformats-officedocument.wordprocessingml.template")
                        || sub_type
                        .equals("vnd.ms-word.template.macroenabled.12")) {
                    // Tested after the MS_Word branch. "vnd.ms-word.document.macroenabled.12" is
                    // not equal to "vnd.ms-word", so it reaches this branch and suggests "docx".
                    k = MimeKind.MS_WordX;
                    defaultExtension = "docx";
                } else if (sub_type.equals("pdf")) {
                    // Kind comes from the subtype alone, so any type with subtype "pdf" gives Pdf
                    // with "pdf". Only the category differs between, say, "application/pdf" and
                    // "text/pdf".
                    k = MimeKind.Pdf;
                    defaultExtension = "pdf";
                } else if (sub_type.equals("plain")) {
                    // fromExtension maps txt, asc, text, diff and po to "text/plain", and all of
                    // them parse back here with the single suggestion "txt".
                    k = MimeKind.Plain;
                    defaultExtension = "txt";
                } else if (sub_type.equals("csv")
                        || sub_type.equals("comma-separated-values")) {
                    // Two spellings give Csv; fromExtension only ever writes the "csv" one.
                    k = MimeKind.Csv;
                    defaultExtension = "csv";
                } else if (sub_type.equals("html")) {
                    // Suggests "html". fromExtension accepts both htm and html, so a
                    // parse/fromExtension round trip can turn htm into html.
                    k = MimeKind.Html;
                    defaultExtension = "html";
                } else if (sub_type.equals("css")) {
                    // Type is not checked, so any "…/css" value gives Css with "css".
                    // fromExtension builds "text/css".
                    k = MimeKind.Css;
                    defaultExtension = "css";
                } else if (sub_type.equals("javascript")) {
                    // Only the exact "javascript" subtype is listed here; other script subtypes
                    // fall through to Other with a null extension.
                    k = MimeKind.JavaScript;
                    defaultExtension = "js";
                } else if (sub_type.equals("xml")) {
                    // Only the exact "xml" subtype matches here. Suffixed forms such as "rdf+xml",
                    // "rss+xml", "svg+xml" and "xhtml+xml" have their own branches and kinds.
                    k = MimeKind.Xml;
                    defaultExtension = "xml";
                } else if (sub_type.equals("xhtml+xml")) {
                    // The kind does not depend on the type, so "text/xhtml+xml" gives Text with
                    // XHtml. fromExtension("xhtml") builds "application/xhtml+xml".
                    k = MimeKind.XHtml;
                    defaultExtension = "xhtml";
                } else if (sub_type.equals("rtf") || sub_type.equals("x-rtf")) {
                    // "rtf" and "x-rtf" give Rtf. The "richtext" subtype below is a separate kind
                    // with a different extension.
                    k = MimeKind.Rtf;
                    defaultExtension = "rtf";
                } else if (sub_type.equals("richtext")) {
                    // Richtext suggests "rtx", and fromExtension maps rtx back to "text/richtext".
                    k = MimeKind.Richtext;
                    defaultExtension = "rtx";
                } else if (sub_type.equals("jpg") || sub_type.equals("jpeg")
                        || sub_type.equals("jpe") || sub_type.equals("jfif")
                        || sub_type.equals("pjpeg")) {
                    // Five subtypes become Jpeg with "jpg". fromExtension accepts the same five
                    // strings as extensions but always writes subtype "jpeg". So
                    // fromExtension("jfif") prints "image/jpeg", and parsing that string suggests
                    // "jpg", not "jfif".
                    k = MimeKind.Jpeg;
                    defaultExtension = "jpg";
                } else if (sub_type.equals("png")) {
                    k = MimeKind.Png;
                    defaultExtension = "png";

                } else if (sub_type.equals("gif")) {
                    // Gif maps one-to-one with fromExtension's gif entry.
                    k = MimeKind.Gif;
                    defaultExtension = "gif";

                } else if (sub_type.equals("tiff")) {
                    // Only the four-letter "tiff" subtype is listed. fromExtension maps both tif
                    // and tiff to "image/tiff", which then suggests "tiff".
                    k = MimeKind.Tiff;
                    defaultExtension = "tiff";

                } else if (sub_type.equals("bmp") || sub_type.equals("x-ms-bmp")) {
                    // "bmp" and "x-ms-bmp" give Bmp. fromExtension writes the "bmp" spelling.
                    k = MimeKind.Bmp;
                    defaultExtension = "bmp";

                } else if (sub_type.equals("x-icon") || sub_type.equals("ico")) {
                    // Ico suggests "ico". fromExtension maps both ico and cur to "image/ico",
                    // which lands here.
                    k = MimeKind.Ico;
                    defaultExtension = "ico";

                } else if (sub_type.equals("basic")) {
                    // "audio/basic" gives Basic with "au". fromExtension maps both au and snd to
                    // it.
                    k = MimeKind.Basic;
                    defaultExtension = "au";

                } else if (sub_type.equals("x-wav")) {
                    // Only "x-wav" is listed. A bare "wav" subtype matches no literal in the chain
                    // and yields kind Other.
                    k = MimeKind.Wav;
                    defaultExtension = "wav";

                } else if (sub_type.equals("x-pn-realaudio") || sub_type.equals("x-realaudio")) {
                    // Both real-audio spellings give Real with "ra". fromExtension maps ra, ram
                    // and rm to "x-pn-realaudio".
                    k = MimeKind.Real;
                    defaultExtension = "ra";

                } else if (sub_type.equals("x-ms-wma")) {
                    // "x-ms-wma" gives MS_Audio, the same subtype fromExtension writes for wma.
                    k = MimeKind.MS_Audio;
                    defaultExtension = "wma";

                } else if (sub_type.equals("midi") || sub_type.equals("x-midi")) {
                    // Suggests the four-letter "midi". fromExtension also accepts mid, kar and xmf
                    // for the same subtype.
                    k = MimeKind.Midi;
                    defaultExtension = "midi";

                } else if (sub_type.equals("x-mpeg") || sub_type.equals("mpeg")) {
                    // Both spellings become Mpeg with "mp3" whatever the type, so "video/mpeg"
                    // also suggests "mp3". fromExtension keeps the types apart: video for mpg,
                    // mpeg and mpe; audio for mp3, mpa, mpga, mpega, mp2 and m4a.
                    k = MimeKind.Mpeg;
                    defaultExtension = "mp3";

                } else if (sub_type.equals("quicktime")) {
                    // "quicktime" suggests "mov". fromExtension maps both mov and qt to it.
                    k = MimeKind.QuickTime;
                    defaultExtension = "mov";

                } else if (sub_type.equals("mp4")) {
                    // "mp4" is matched exactly. fromExtension builds "video/mp4" for the mp4
                    // extension.
                    k = MimeKind.Mp4;
                    defaultExtension = "mp4";

                } else if (sub_type.equals("wmv")) {
                    // Subtype "wmv" gives Wmv, and "x-ms-wmv" further down gives the same kind and
                    // extension. fromExtension writes "x-ms-wmv".
                    k = MimeKind.Wmv;
                    defaultExtension = "wmv";

                } else if (sub_type.equals("x-ms-asf")) {
                    // "x-ms-asf" suggests "asf". fromExtension maps both asf and asx to it.
                    k = MimeKind.Asf;
                    defaultExtension = "asf";

                } else if (sub_type.equals("dvd")) {
                    // "dvd" suggests "vob", the one extension fromExtension maps to this subtype.
                    k = MimeKind.Dvd;
                    defaultExtension = "vob";

                } else if (sub_type.equals("x-msvideo")) {
                    // Only "x-msvideo" reaches Avi.
                    k = MimeKind.Avi;
                    defaultExtension = "avi";

                } else if (sub_type.equals("zip")) {
                    // "zip" is matched exactly; fromExtension maps zip to "application/zip".
                    k = MimeKind.Zip;
                    defaultExtension = "zip";

                } else if (sub_type.equals("futuresplash")
                        || sub_type.equals("x-shockwave-flash")) {
                    // Both subtypes give Flash with "swf". fromExtension maps swf to
                    // "x-shockwave-flash" and spl to "futuresplash", so parsing the spl value
                    // suggests "swf".
                    k = MimeKind.Flash;
                    defaultExtension = "swf";

                } else if (sub_type.equals("x-latex")) {
                    // Only "x-latex" is listed. fromExtension writes that subtype for the latex
                    // extension.
                    k = MimeKind.Latex;
                    defaultExtension = "latex";

                } else if (sub_type.equals("vnd.oasis.opendocument.presentation")
                        || sub_type
                        .equals("x-vnd.oasis.opendocument.presentation")) {
                    // Each OD_ branch accepts the plain subtype and an "x-" prefixed copy, and has
                    // its own kind and extension; for example, a presentation suggests "odp".
                    k = MimeKind.OD_Presentation;
                    defaultExtension = "odp";

                } else if (sub_type.equals("vnd.oasis.opendocument.text") || sub_type
                        .equals("x-vnd.oasis.opendocument.text")) {
                    k = MimeKind.OD_Text;
                    defaultExtension = "odt";

                } else if (sub_type.equals("vnd.oasis.opendocument.graphics") || sub_type
                        .equals("x-vnd.oasis.opendocument.graphics")) {
                    k = MimeKind.OD_Graphics;
                    defaultExtension = "odg";

                } else if (sub_type.equals("vnd.oasis.opendocument.spreadsheet")
                        || sub_type.equals("x-vnd.oasis.opendocument.spreadsheet")) {
                    k = MimeKind.OD_Spreadsheet;
                    defaultExtension = "ods";

                } else if (sub_type.equals("vnd.oasis.opendocument.formula") || sub_type
                        .equals("x-vnd.oasis.opendocument.formula")) {
                    // The formula subtype maps to OD_Formular with "odf", which fromExtension also
                    // maps back.
                    k = MimeKind.OD_Formular;
                    defaultExtension = "odf";

                } else if (sub_type.equals("vnd.oasis.opendocument.graphics-template")
                        || sub_type
                        .equals("x-vnd.oasis.opendocument.graphics-template")) {
                    // Exact equality keeps "vnd.oasis.opendocument.graphics" and the "-template"
                    // form apart, so the earlier graphics branch never takes template subtypes.
                    k = MimeKind.OD_Graphics_Template;
                    defaultExtension = "otg";

                } else if (sub_type.equals("vnd.oasis.opendocument.image")
                        || sub_type.equals("x-vnd.oasis.opendocument.image")) {
                    k = MimeKind.OD_Image;
                    defaultExtension = "odi";

                } else if (sub_type.equals("vnd.oasis.opendocument.spreadsheet-template")
                        || sub_type
                        .equals("x-vnd.oasis.opendocument.spreadsheet-template")) {
                    // The "-template" suffix again selects a separate kind, with "ots" rather than
                    // the spreadsheet's "ods".
                    k = MimeKind.OD_Spreadsheet_Template;
                    defaultExtension = "ots";

                } else if (sub_type.equals("vnd.oasis.opendocument.text-master")
                        || sub_type
                        .equals("x-vnd.oasis.opendocument.text-master")) {
                    // The text-master subtype suggests "odm"; fromExtension maps odm back to it.
                    k = MimeKind.OD_Text_Master;
                    defaultExtension = "odm";

                } else if (sub_type.equals("vnd.oasis.opendocument.text-template")
                        || sub_type
                        .equals("x-vnd.oasis.opendocument.text-template")) {
                    k = MimeKind.OD_Text_Template;
                    defaultExtension = "ott";

                } else if (sub_type.equals("vnd.oasis.opendocument.text-web")
                        || sub_type.equals("x-vnd.oasis.opendocument.text-web")) {
                    // The text-web subtype suggests "oth", matching fromExtension's oth entry.
                    k = MimeKind.OD_Text_Web;
                    defaultExtension = "oth";

                } else if (sub_type.equals("vnd.oasis.opendocument.database")
                        || sub_type.equals("x-vnd.oasis.opendocument.database")) {
                    // The database subtype suggests "odb".
                    k = MimeKind.OD_Database;
                    defaultExtension = "odb";

                } else if (sub_type.equals("andrew-inset")) {
                    // From here on, most branches map one subtype, or a pair, to a kind and a
                    // fixed extension. fromExtension usually holds the reverse entry.
                    k = MimeKind.Andrew_Inset;
                    defaultExtension = "ez";

                } else if (sub_type.equals("dsptype")) {
                    k = MimeKind.DspType;
                    defaultExtension = "tsp";

                } else if (sub_type.equals("hta")) {
                    k = MimeKind.Hta;
                    defaultExtension = "hta";

                } else if (sub_type.equals("mac-binhex40")) {
                    // fromExtension writes this subtype with a capital B. It still comes back to
                    // Binhex40 because only the lowered sub_type is compared here.
                    k = MimeKind.Binhex40;
                    defaultExtension = "hqx";

                } else if (sub_type.equals("mac-compactpro")) {
                    // Compactpro suggests "cpt". fromExtension("cpt") returns the CorelPhotoPaint
                    // value, so Compactpro is reached only through parse.
                    k = MimeKind.Compactpro;
                    defaultExtension = "cpt";

                } else if (sub_type.equals("mathematica")) {
                    k = MimeKind.Mathematica;
                    defaultExtension = "nb";

                } else if (sub_type.equals("oda")) {
                    k = MimeKind.Oda;
                    defaultExtension = "oda";

                } else if (sub_type.equals("ogg")) {
                    // The type is not checked, so "audio/ogg" and "application/ogg" both give Ogg.
                    // fromExtension returns "application/ogg".
                    k = MimeKind.Ogg;
                    defaultExtension = "ogg";

                } else if (sub_type.equals("pgp-keys")) {
                    k = MimeKind.PGP_Keys;
                    defaultExtension = "key";

                } else if (sub_type.equals("pgp-signature")) {
                    k = MimeKind.PGP_Signature;
                    defaultExtension = "pgp";

                } else if (sub_type.equals("pics-rules")) {
                    k = MimeKind.Pics_Rules;
                    defaultExtension = "prf";

                } else if (sub_type.equals("rar")) {
                    // "rar" maps one-to-one with fromExtension's rar entry.
                    k = MimeKind.Rar;
                    defaultExtension = "rar";

                } else if (sub_type.equals("rdf+xml")) {
                    // "rdf+xml" is matched as a whole string, so it never reaches the plain "xml"
                    // branch.
                    k = MimeKind.Rdf;
                    defaultExtension = "rdf";

                } else if (sub_type.equals("rss+xml")) {
                    // Same rule as rdf: "rss+xml" has its own kind, separate from Xml.
                    k = MimeKind.Rss;
                    defaultExtension = "rss";

                } else if (sub_type.equals("vnd.android.package-archive")) {
                    // The package-archive subtype suggests "apk", and fromExtension maps apk back
                    // to it.
                    k = MimeKind.Android_Package;
                    defaultExtension = "apk";

                } else if (sub_type.equals("vnd.cinderella")) {
                    k = MimeKind.Cinderella;
                    defaultExtension = "cdy";

                } else if (sub_type.equals("vnd.ms-pki.stl")) {
                    k = MimeKind.Stl;
                    defaultExtension = "stl";

                } else if (sub_type.equals("vnd.rim.cod")) {
                    k = MimeKind.Rim_Cod;
                    defaultExtension = "cod";

                } else if (sub_type.equals("vnd.smaf")) {
                    k = MimeKind.Smaf;
                    defaultExtension = "mmf";

                } else if (sub_type.equals("vnd.stardivision.calc")) {
                    // Each vnd.stardivision.* subtype is matched exactly and suggests a single
                    // extension.
                    k = MimeKind.Stardivision_Calc;
                    defaultExtension = "sdc";

                } else if (sub_type.equals("vnd.stardivision.draw")) {
                    k = MimeKind.Stardivision_Draw;
                    defaultExtension = "sda";

                } else if (sub_type.equals("vnd.stardivision.impress")) {
                    // Suggests "sdd" although fromExtension also maps sdp here. The writer branch
                    // below likewise suggests "sdw", while fromExtension also maps vor.
                    k = MimeKind.Stardivision_Impress;
                    defaultExtension = "sdd";

                } else if (sub_type.equals("vnd.stardivision.math")) {
                    k = MimeKind.Stardivision_Math;
                    defaultExtension = "smf";

                } else if (sub_type.equals("vnd.stardivision.writer")) {
                    k = MimeKind.Stardivision_Writer;
                    defaultExtension = "sdw";

                } else if (sub_type.equals("vnd.stardivision.writer-global")) {
                    k = MimeKind.Stardivision_Writer_Global;
                    defaultExtension = "sgl";

                } else if (sub_type.equals("vnd.sun.xml.calc")) {
                    // Each vnd.sun.xml.* subtype is compared exactly, so "vnd.sun.xml.calc" and
                    // "vnd.sun.xml.calc.template" reach different kinds ("sxc" versus "stc")
                    // whatever the order.
                    k = MimeKind.Sun_Calc;
                    defaultExtension = "sxc";

                } else if (sub_type.equals("vnd.sun.xml.calc.template")) {
                    k = MimeKind.Sun_Calc_Template;
                    defaultExtension = "stc";

                } else if (sub_type.equals("vnd.sun.xml.draw")) {
                    k = MimeKind.Sun_Draw;
                    defaultExtension = "sxd";

                } else if (sub_type.equals("vnd.sun.xml.draw.template")) {
                    k = MimeKind.Sun_Draw_Template;
                    defaultExtension = "std";

                } else if (sub_type.equals("vnd.sun.xml.impress")) {
                    k = MimeKind.Sun_Impress;
                    defaultExtension = "sxi";

                } else if (sub_type.equals("vnd.sun.xml.impress.template")) {
                    k = MimeKind.Sun_Impress_Template;
                    defaultExtension = "sti";

                } else if (sub_type.equals("vnd.sun.xml.math")) {
                    k = MimeKind.Sun_Math;
                    defaultExtension = "sxm";

                } else if (sub_type.equals("vnd.sun.xml.writer")) {
                    k = MimeKind.Sun_Writer;
                    defaultExtension = "sxw";

                } else if (sub_type.equals("vnd.sun.xml.writer.global")) {
                    k = MimeKind.Sun_Writer_Global;
                    defaultExtension = "sxg";

                } else if (sub_type.equals("vnd.sun.xml.writer.template")) {
                    k = MimeKind.Sun_Writer_Template;
                    defaultExtension = "stw";

                } else if (sub_type.equals("x-abiword")) {
                    k = MimeKind.Apiword;
                    defaultExtension = "abw";

                } else if (sub_type.equals("x-apple-diskimage")) {
                    k = MimeKind.Apple_Diskimage;
                    defaultExtension = "dmg";

                } else if (sub_type.equals("x-bcpio")) {
                    k = MimeKind.Bcpio;
                    defaultExtension = "bcpio";

                } else if (sub_type.equals("x-bittorrent")) {
                    // "x-bittorrent" suggests "torrent", a seven-letter extension that
                    // fromExtension also accepts.
                    k = MimeKind.Bittorrent;
                    defaultExtension = "torrent";

                } else if (sub_type.equals("x-cdf")) {
                    k = MimeKind.Cdf;
                    defaultExtension = "cdf";

                } else if (sub_type.equals("x-cdlink")) {
                    k = MimeKind.Cdlink;
                    defaultExtension = "vcd";

                } else if (sub_type.equals("x-chess-pgn")) {
                    k = MimeKind.Chess_Pgn;
                    defaultExtension = "pgn";

                } else if (sub_type.equals("x-cpio")) {
                    k = MimeKind.Cpio;
                    defaultExtension = "cpio";

                } else if (sub_type.equals("x-debian-package")) {
                    // Suggests "deb"; fromExtension maps both deb and udeb to this subtype.
                    k = MimeKind.Debian_Package;
                    defaultExtension = "deb";

                } else if (sub_type.equals("x-director")) {
                    // Suggests "dcr"; fromExtension maps dcr, dir and dxr to "x-director".
                    k = MimeKind.Director;
                    defaultExtension = "dcr";

                } else if (sub_type.equals("x-dms")) {
                    k = MimeKind.Dms;
                    defaultExtension = "dms";

                } else if (sub_type.equals("x-doom")) {
                    k = MimeKind.Doom;
                    defaultExtension = "wad";

                } else if (sub_type.equals("x-dvi")) {
                    k = MimeKind.Dvi;
                    defaultExtension = "dvi";

                } else if (sub_type.equals("x-flac")) {
                    k = MimeKind.Flac;
                    defaultExtension = "flac";

                } else if (sub_type.equals("x-font")) {
                    // Suggests "pfa". fromExtension also maps pfb, gsf, pcf and "pcf.z" to
                    // "x-font".
                    k = MimeKind.Font;
                    defaultExtension = "pfa";

                } else if (sub_type.equals("x-freemind")) {
                    k = MimeKind.Freemind;
                    defaultExtension = "mm";

                } else if (sub_type.equals("x-gnumeric")) {
                    k = MimeKind.Gnumeric;
                    defaultExtension = "gnumeric";

                } else if (sub_type.equals("x-go-sgf")) {
                    k = MimeKind.Go_Sgf;
                    defaultExtension = "sgf";

                } else if (sub_type.equals("x-graphing-calculator")) {
                    k = MimeKind.Graphing_Calculator;
                    defaultExtension = "gcf";

                } else if (sub_type.equals("x-gtar")) {
                    // Suggests "gtar"; fromExtension also maps tgz and taz to this subtype.
                    k = MimeKind.Gtar;
                    defaultExtension = "gtar";

                } else if (sub_type.equals("x-hdf")) {
                    k = MimeKind.Hdf;
                    defaultExtension = "hdf";

                } else if (sub_type.equals("x-ica")) {
                    k = MimeKind.Ica;
                    defaultExtension = "ica";

                } else if (sub_type.equals("x-internet-signup")) {
                    k = MimeKind.Internet_signup;
                    defaultExtension = "ins";

                } else if (sub_type.equals("x-iphone")) {
                    k = MimeKind.IPhone;
                    defaultExtension = "iii";

                } else if (sub_type.equals("x-iso9660-image")) {
                    // "x-iso9660-image" suggests "iso".
                    k = MimeKind.Iso9660_Image;
                    defaultExtension = "iso";

                } else if (sub_type.equals("x-jmol")) {
                    k = MimeKind.Jmol;
                    defaultExtension = "jmz";

                } else if (sub_type.equals("x-kchart")) {
                    k = MimeKind.Kchart;
                    defaultExtension = "chrt";

                } else if (sub_type.equals("x-killustrator")) {
                    k = MimeKind.Killustrator;
                    defaultExtension = "kil";

                } else if (sub_type.equals("x-koan")) {
                    // Suggests "skp"; fromExtension maps skp, skd, skt and skm to "x-koan".
                    k = MimeKind.Koan;
                    defaultExtension = "skp";

                } else if (sub_type.equals("x-kpresenter")) {
                    k = MimeKind.Kpresenter;
                    defaultExtension = "kpr";

                } else if (sub_type.equals("x-kspread")) {
                    k = MimeKind.Kspread;
                    defaultExtension = "ksp";

                } else if (sub_type.equals("x-kword")) {
                    k = MimeKind.Kword;
                    defaultExtension = "kwd";

                } else if (sub_type.equals("x-lha")) {
                    k = MimeKind.Lha;
                    defaultExtension = "lha";

                } else if (sub_type.equals("x-lzh")) {
                    k = MimeKind.Lzh;
                    defaultExtension = "lzh";

                } else if (sub_type.equals("x-lzx")) {
                    k = MimeKind.Lzx;
                    defaultExtension = "lzx";

                } else if (sub_type.equals("x-maker")) {
                    // Suggests "frm"; fromExtension accepts frm, maker, frame, fb, book and fbdoc
                    // for "x-maker".
                    k = MimeKind.Maker;
                    defaultExtension = "frm";

                } else if (sub_type.equals("x-mif")) {
                    k = MimeKind.Mif;
                    defaultExtension = "mif";

                } else if (sub_type.equals("x-ms-wmd")) {
                    k = MimeKind.Wmd;
                    defaultExtension = "wmd";

                } else if (sub_type.equals("x-ms-wmz")) {
                    k = MimeKind.Wmz;
                    defaultExtension = "wmz";

                } else if (sub_type.equals("x-msi")) {
                    k = MimeKind.Msi;
                    defaultExtension = "msi";

                } else if (sub_type.equals("x-ns-proxy-autoconfig")) {
                    k = MimeKind.Proxy_Autoconfig;
                    defaultExtension = "pac";

                } else if (sub_type.equals("x-nwc")) {
                    k = MimeKind.Nwc;
                    defaultExtension = "nwc";

                } else if (sub_type.equals("x-object")) {
                    // The suggested extension is the single letter "o".
                    k = MimeKind.Object;
                    defaultExtension = "o";

                } else if (sub_type.equals("x-oz-application")) {
                    k = MimeKind.OZ_Application;
                    defaultExtension = "oza";

                } else if (sub_type.equals("x-pkcs12")) {
                    k = MimeKind.Pkcs12;
                    defaultExtension = "p12";

                } else if (sub_type.equals("x-pkcs7-certreqresp")) {
                    k = MimeKind.Pkcs7_CertReqResp;
                    defaultExtension = "p7r";

                } else if (sub_type.equals("x-pkcs7-crl")) {
                    // "x-pkcs7-crl" suggests "crl", which fromExtension maps back.
                    k = MimeKind.Pkcs7_Crl;
                    defaultExtension = "crl";

                } else if (sub_type.equals("x-quicktimeplayer")) {
                    k = MimeKind.Quicktimeplayer;
                    defaultExtension = "qtl";

                } else if (sub_type.equals("x-shar")) {
                    k = MimeKind.Shar;
                    defaultExtension = "shar";

                } else if (sub_type.equals("x-stuffit")) {
                    k = MimeKind.Stuffit;
                    defaultExtension = "sit";

                } else if (sub_type.equals("x-sv4cpio")) {
                    k = MimeKind.Sv4cpio;
                    defaultExtension = "sv4cpio";

                } else if (sub_type.equals("x-sv4crc")) {
                    k = MimeKind.Sv4crc;
                    defaultExtension = "sv4crc";

                } else if (sub_type.equals("x-tar")) {
                    // "x-tar" suggests "tar"; the "x-ustar" and "x-gtar" subtypes have their own
                    // kinds.
                    k = MimeKind.Tar;
                    defaultExtension = "tar";

                } else if (sub_type.equals("x-texinfo")) {
                    k = MimeKind.Texinfo;
                    defaultExtension = "texinfo";

                } else if (sub_type.equals("x-troff")) {
                    // Suggests "t". fromExtension maps t and roff here, and man to the separate
                    // "x-troff-man" entry.
                    k = MimeKind.Troff;
                    defaultExtension = "t";

                } else if (sub_type.equals("x-troff-man")) {
                    // "x-troff-man" is a separate kind from "x-troff" because equality is exact.
                    k = MimeKind.Man;
                    defaultExtension = "man";

                } else if (sub_type.equals("x-ustar")) {
                    k = MimeKind.Ustar;
                    defaultExtension = "ustar";

                } else if (sub_type.equals("x-wais-source")) {
                    k = MimeKind.Source;
                    defaultExtension = "src";

                } else if (sub_type.equals("x-wingz")) {
                    k = MimeKind.Wingz;
                    defaultExtension = "wz";

                } else if (sub_type.equals("x-webarchive")) {
                    k = MimeKind.Webarchive;
                    defaultExtension = "webarchive";

                } else if (sub_type.equals("x-x509-ca-cert")
                        || sub_type.equals("x-x509-user-cert")) {
                    // Both certificate subtypes give X509_Cert with "crt". fromExtension("crt")
                    // always builds "x-x509-ca-cert".
                    k = MimeKind.X509_Cert;
                    defaultExtension = "crt";

                } else if (sub_type.equals("x-xcf")) {
                    k = MimeKind.Xcf;
                    defaultExtension = "xcf";

                } else if (sub_type.equals("x-xfig")) {
                    k = MimeKind.Xfig;
                    defaultExtension = "xfig";

                } else if (sub_type.equals("3gpp")) {
                    // Gpp is produced for any type with subtype "3gpp". fromExtension returns
                    // "video/3gpp" for 3gp and 3g2, and "audio/3gpp" for the extension 3gpp.
                    k = MimeKind.Gpp;
                    defaultExtension = "3gpp";

                } else if (sub_type.equals("amr")) {
                    k = MimeKind.Amr;
                    defaultExtension = "amr";

                } else if (sub_type.equals("mobile-xmf")) {
                    k = MimeKind.Mobile_Xmf;
                    defaultExtension = "mxmf";

                } else if (sub_type.equals("mpegurl")
                        || sub_type.equals("x-mpegurl")) {
                    // "mpegurl" and "x-mpegurl" give M3u. The "vnd.mpegurl" subtype further down
                    // is a different kind, MpegUrl.
                    k = MimeKind.M3u;
                    defaultExtension = "m3u";

                } else if (sub_type.equals("prs.sid")) {
                    k = MimeKind.Sid;
                    defaultExtension = "sid";

                } else if (sub_type.equals("x-aiff")) {
                    // Suggests "aif"; fromExtension maps aif, aiff and aifc to "x-aiff".
                    k = MimeKind.Aiff;
                    defaultExtension = "aif";

                } else if (sub_type.equals("x-gsm")) {
                    k = MimeKind.Gsm;
                    defaultExtension = "gsm";

                } else if (sub_type.equals("x-ms-wax")) {
                    k = MimeKind.Wax;
                    defaultExtension = "wax";

                } else if (sub_type.equals("x-scpls")) {
                    k = MimeKind.Scpls;
                    defaultExtension = "pls";

                } else if (sub_type.equals("x-sd2")) {
                    k = MimeKind.Sd2;
                    defaultExtension = "sd2";

                } else if (sub_type.equals("ief")) {
                    k = MimeKind.Ief;
                    defaultExtension = "ief";

                } else if (sub_type.equals("pcx")) {
                    k = MimeKind.Pcx;
                    defaultExtension = "pcx";

                } else if (sub_type.equals("svg+xml")) {
                    // Suggests "svg"; fromExtension maps both svg and svgz to "svg+xml".
                    k = MimeKind.Svg;
                    defaultExtension = "svg";

                } else if (sub_type.equals("vnd.djvu")) {
                    // Suggests the four-letter "djvu"; fromExtension also accepts djv.
                    k = MimeKind.Djvu;
                    defaultExtension = "djvu";

                } else if (sub_type.equals("vnd.wap.wbmp")) {
                    k = MimeKind.Wbmp;
                    defaultExtension = "wbmp";

                } else if (sub_type.equals("x-cmu-raster")) {
                    k = MimeKind.Ras;
                    defaultExtension = "ras";

                } else if (sub_type.equals("x-coreldraw")) {
                    k = MimeKind.CorelDraw;
                    defaultExtension = "cdr";

                } else if (sub_type.equals("x-coreldrawpattern")) {
                    k = MimeKind.CorelDrawPattern;
                    defaultExtension = "pat";

                } else if (sub_type.equals("x-coreldrawtemplate")) {
                    k = MimeKind.CorelDrawTemplate;
                    defaultExtension = "cdt";

                } else if (sub_type.equals("x-corelphotopaint")) {
                    // CorelPhotoPaint also suggests "cpt". fromExtension maps cpt only to this
                    // kind.
                    k = MimeKind.CorelPhotoPaint;
                    defaultExtension = "cpt";

                } else if (sub_type.equals("x-jg")) {
                    k = MimeKind.Jg;
                    defaultExtension = "art";

                } else if (sub_type.equals("x-jng")) {
                    k = MimeKind.Jng;
                    defaultExtension = "jng";

                } else if (sub_type.equals("x-photoshop")) {
                    // fromExtension has no psd entry, so Photoshop values come only from parse.
                    k = MimeKind.Photoshop;
                    defaultExtension = "psd";

                } else if (sub_type.equals("x-portable-anymap")) {
                    // The four Portable_ kinds below are produced only by parse; fromExtension has
                    // no pnm, pbm, pgm or ppm entries.
                    k = MimeKind.Portable_Anymap;
                    defaultExtension = "pnm";

                } else if (sub_type.equals("x-portable-bitmap")) {
                    k = MimeKind.Portable_Bitmap;
                    defaultExtension = "pbm";

                } else if (sub_type.equals("x-portable-grayma")) {
                    // Only the exact literal "x-portable-grayma" reaches Portable_Grayma.
                    k = MimeKind.Portable_Grayma;
                    defaultExtension = "pgm";

                } else if (sub_type.equals("x-portable-pixmap")) {
                    k = MimeKind.Portable_Pixmap;
                    defaultExtension = "ppm";

                } else if (sub_type.equals("x-rgb")) {
                    k = MimeKind.Rgb;
                    defaultExtension = "rgb";

                } else if (sub_type.equals("x-xbitmap")) {
                    k = MimeKind.XBitmap;
                    defaultExtension = "xbm";

                } else if (sub_type.equals("x-xpixmap")) {
                    k = MimeKind.XPixmap;
                    defaultExtension = "xpm";

                } else if (sub_type.equals("x-xwindowdump")) {
                    // "x-xwindowdump" suggests "xwd", matching fromExtension's xwd entry.
                    k = MimeKind.XWindowDump;
                    defaultExtension = "xwd";

                } else if (sub_type.equals("dl")) {
                    k = MimeKind.Dl;
                    defaultExtension = "dl";

                } else if (sub_type.equals("dv")) {
                    // Subtype "dv" suggests "dif". fromExtension maps both dv and dif to
                    // "video/dv".
                    k = MimeKind.Dv;
                    defaultExtension = "dif";

                } else if (sub_type.equals("fli")) {
                    k = MimeKind.Fli;
                    defaultExtension = "fli";

                } else if (sub_type.equals("m4v")) {
                    k = MimeKind.M4v;
                    defaultExtension = "m4v";

                } else if (sub_type.equals("vnd.mpegurl")) {
                    // "vnd.mpegurl" gives MpegUrl with "mxu", kept apart from the M3u spellings by
                    // exact comparison.
                    k = MimeKind.MpegUrl;
                    defaultExtension = "mxu";

                } else if (sub_type.equals("x-la-asf")) {
                    // Suggests "lsf"; fromExtension maps lsf and lsx to "x-la-asf".
                    k = MimeKind.La_Asf;
                    defaultExtension = "lsf";

                } else if (sub_type.equals("x-mng")) {
                    k = MimeKind.Mng;
                    defaultExtension = "mng";

                } else if (sub_type.equals("x-ms-wm")) {
                    k = MimeKind.Wm;
                    defaultExtension = "wm";

                } else if (sub_type.equals("x-ms-wmv")) {
                    // Same kind and extension as the bare "wmv" branch above.
                    k = MimeKind.Wmv;
                    defaultExtension = "wmv";

                } else if (sub_type.equals("x-ms-wmx")) {
                    k = MimeKind.Wmx;
                    defaultExtension = "wmx";

                } else if (sub_type.equals("x-ms-wvx")) {
                    k = MimeKind.Wvx;
                    defaultExtension = "wvx";

                } else if (sub_type.equals("x-sgi-movie")) {
                    // "x-sgi-movie" suggests "movie", a five-letter extension.
                    k = MimeKind.Movie;
                    defaultExtension = "movie";

                } else if (sub_type.equals("h323")) {
                    // The suggested extension "323" is all digits; fromExtension matches it as the
                    // string "323".
                    k = MimeKind.H323;
                    defaultExtension = "323";

                } else if (sub_type.equals("iuls")) {
                    k = MimeKind.Iuls;
                    defaultExtension = "uls";

                } else if (sub_type.equals("mathml")) {
                    k = MimeKind.Mathml;
                    defaultExtension = "mml";

                } else if (sub_type.equals("texmacs")) {
                    // Texmacs suggests "ts", which fromExtension maps back to "text/texmacs".
                    k = MimeKind.Texmacs;
                    defaultExtension = "ts";

                } else if (sub_type.equals("text")) {
                    // A subtype of "text" gives the kind Text, which is separate from the Text
                    // category, and suggests "phps". fromExtension maps phps to "text/text".
                    k = MimeKind.Text;
                    defaultExtension = "phps";

                } else if (sub_type.equals("tab-separated-values")) {
                    k = MimeKind.Tab_Separated_Values;
                    defaultExtension = "tsv";

                } else if (sub_type.equals("x-bibtex")) {
                    k = MimeKind.Bibtex;
                    defaultExtension = "bib";

                } else if (sub_type.equals("x-boo")) {
                    k = MimeKind.Boo;
                    defaultExtension = "boo";

                } else if (sub_type.equals("calendar")) {
                    // Calendar suggests "ics". fromExtension maps ics and icz here, and vcs to the
                    // separate "x-vcalendar" entry.
                    k = MimeKind.Calendar;
                    defaultExtension = "ics";

                } else if (sub_type.equals("x-c++hdr")) {
                    // Suggests "hpp"; fromExtension maps h++, hpp, hxx and hh to "x-c++hdr".
                    k = MimeKind.CPPHeader;
                    defaultExtension = "hpp";

                } else if (sub_type.equals("x-c++src")) {
                    // Suggests "cpp"; fromExtension maps c++, cpp and cxx to "x-c++src".
                    k = MimeKind.CPPSource;
                    defaultExtension = "cpp";

                } else if (sub_type.equals("x-chdr")) {
                    // The single-letter "h" is reserved for C headers; C++ headers use "hpp"
                    // above.
                    k = MimeKind.CHeader;
                    defaultExtension = "h";

                } else if (sub_type.equals("x-component")) {
                    k = MimeKind.Component;
                    defaultExtension = "htc";

                } else if (sub_type.equals("x-csh")) {
                    k = MimeKind.Csh;
                    defaultExtension = "csh";

                } else if (sub_type.equals("x-csrc")) {
                    // Suggests "c", which fromExtension maps back to "x-csrc".
                    k = MimeKind.CSource;
                    defaultExtension = "c";

                } else if (sub_type.equals("x-dsrc")) {
                    k = MimeKind.DSource;
                    defaultExtension = "d";

                } else if (sub_type.equals("x-haskell")) {
                    k = MimeKind.Haskell;
                    defaultExtension = "hs";

                } else if (sub_type.equals("x-java")) {
                    k = MimeKind.Java;
                    defaultExtension = "java";

                } else if (sub_type.equals("x-literate-haskell")) {
                    k = MimeKind.Literate_Haskell;
                    defaultExtension = "lhs";

                } else if (sub_type.equals("x-moc")) {
                    k = MimeKind.Moc;
                    defaultExtension = "moc";

                } else if (sub_type.equals("x-pascal")) {
                    k = MimeKind.Pascal;
                    defaultExtension = "p";

                } else if (sub_type.equals("x-pcs-gcd")) {
                    k = MimeKind.Pcs_Gcd;
                    defaultExtension = "gcd";

                } else if (sub_type.equals("x-setext")) {
                    k = MimeKind.Setext;
                    defaultExtension = "etx";

                } else if (sub_type.equals("x-tcl")) {
                    // "x-tcl" suggests "tcl".
                    k = MimeKind.Tcl;
                    defaultExtension = "tcl";

                } else if (sub_type.equals("x-tex")) {
                    // Suggests "tex"; fromExtension maps tex, ltx, sty and cls to "x-tex".
                    k = MimeKind.Tex;
                    defaultExtension = "tex";

                } else if (sub_type.equals("x-vcalendar")) {
                    // "x-vcalendar" is separate from the "calendar" subtype and suggests "vcs"
                    // rather than "ics".
                    k = MimeKind.VCalendar;
                    defaultExtension = "vcs";

                } else if (sub_type.equals("x-vcard")) {
                    // "x-vcard" suggests "vcf", which fromExtension maps back.
                    k = MimeKind.VCard;
                    defaultExtension = "vcf";

                } else if (sub_type.equals("octet-stream")) {
                    // The generic binary subtype suggests "bin", and fromExtension maps bin back
                    // to "application/octet-stream".
                    k = MimeKind.Octet_Stream;
                    defaultExtension = "bin";

                } else {
                    // No literal matched. Kind stays Other and there is no table extension, so
                    // "application/foo" gives Application, Other and a null extension unless
                    // defaultExt is passed.
                    defaultExtension = null;
                }

                // defaultExt wins whenever it is non-null, even for a known subtype:
                // parse("image/png", "PNG") stores "PNG". The raw type and subtype go in
                // unchanged.
                mime = new MimeType(c, k, rawType, rawSubType, defaultExt != null ? defaultExt : defaultExtension);
            }

        }
        // Null only in the null-input and slash-position cases checked above.
        return mime;
    }

    /**
     * Looks up a file extension and returns a new value with a fixed type and subtype string, or
     * null when no branch matches. Branches are tested top to bottom, and the first match returns.
     * The stored extension is fileExt itself, so fromExtension("JPG") keeps "JPG" while comparing
     * by the lowered copy.
     */
    public static MimeType fromExtension(String fileExt) {
        // Only this lowered copy is compared, against lowercase literals. The original fileExt is
        // what each result stores and what equals later compares.
        String ext = StringUtils.toLower(fileExt, false);
        // The same kind can sit under different types: mpg, mpeg and mpe give "video/mpeg", while
        // mp3, mpa, mpga, mpega, mp2 and m4a give "audio/mpeg". Some extensions land outside their
        // section's heading: xhtml, pdf and the office extensions build application types, and ics
        // builds "text/calendar". Kinds All, Other, Compactpro, Photoshop, Jg, Jng and the
        // Portable_ kinds are never produced by this chain.
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe")
                || ext.equals("jfif") || ext.equals("pjpeg"))
            return new MimeType(MimeCategory.Image, MimeKind.Jpeg, "image", "jpeg", fileExt);
        else if (ext.equals("png"))
            return new MimeType(MimeCategory.Image, MimeKind.Png, "image", "png", fileExt);
        else if (ext.equals("tif") || ext.equals("tiff"))
            return new MimeType(MimeCategory.Image, MimeKind.Tiff, "image", "tiff", fileExt);
        else if (ext.equals("gif"))
            return new MimeType(MimeCategory.Image, MimeKind.Gif, "image", "gif", fileExt);
        else if (ext.equals("bmp"))
            return new MimeType(MimeCategory.Image, MimeKind.Bmp, "image", "bmp", fileExt);
        else if (ext.equals("ico") || ext.equals("cur"))
            return new MimeType(MimeCategory.Image, MimeKind.Ico, "image", "ico", fileExt);
        else if (ext.equals("ief"))
            return new MimeType(MimeCategory.Image, MimeKind.Ief, "image", "ief", fileExt);
        else if (ext.equals("pcx"))
            return new MimeType(MimeCategory.Image, MimeKind.Pcx, "image", "pcx", fileExt);
        else if (ext.equals("svg") || ext.equals("svgz"))
            return new MimeType(MimeCategory.Image, MimeKind.Svg, "image", "svg+xml", fileExt);
        else if (ext.equals("djvu") || ext.equals("djv"))
            return new MimeType(MimeCategory.Image, MimeKind.Djvu, "image", "vnd.djvu", fileExt);
        else if (ext.equals("wbmp"))
            return new MimeType(MimeCategory.Image, MimeKind.Wbmp, "image", "vnd.wap.wbmp", fileExt);
        else if (ext.equals("ras"))
            return new MimeType(MimeCategory.Image, MimeKind.Ras, "image", "x-cmu-raster", fileExt);
        else if (ext.equals("cdr"))
            return new MimeType(MimeCategory.Image, MimeKind.CorelDraw, "image", "x-coreldraw", fileExt);
        else if (ext.equals("pat"))
            return new MimeType(MimeCategory.Image, MimeKind.CorelDrawPattern, "image", "x-coreldrawpattern", fileExt);
        else if (ext.equals("cdt"))
            return new MimeType(MimeCategory.Image, MimeKind.CorelDrawTemplate, "image", "x-coreldrawtemplate", fileExt);
        else if (ext.equals("cpt"))
            return new MimeType(MimeCategory.Image, MimeKind.CorelPhotoPaint, "image", "x-corelphotopaint", fileExt);
        else if (ext.equals("rgb"))
            return new MimeType(MimeCategory.Image, MimeKind.Rgb, "image", "x-rgb", fileExt);
        else if (ext.equals("xbm"))
            return new MimeType(MimeCategory.Image, MimeKind.XBitmap, "image", "x-xbitmap", fileExt);
        else if (ext.equals("xpm"))
            return new MimeType(MimeCategory.Image, MimeKind.XPixmap, "image", "x-xpixmap", fileExt);
        else if (ext.equals("xwd"))
            return new MimeType(MimeCategory.Image, MimeKind.XWindowDump, "image", "x-xwindowdump", fileExt);

            // application
        else if (ext.equals("latex"))
            return new MimeType(MimeCategory.Application, MimeKind.Latex, "application", "x-latex", fileExt);
        else if (ext.equals("swf"))
            return new MimeType(MimeCategory.Application, MimeKind.Flash, "application", "x-shockwave-flash", fileExt);
        else if (ext.equals("spl"))
            return new MimeType(MimeCategory.Application, MimeKind.Flash, "application", "futuresplash", fileExt);
        else if (ext.equals("zip"))
            return new MimeType(MimeCategory.Application, MimeKind.Zip, "application", "zip", fileExt);
        else if (ext.equals("ez"))
            return new MimeType(MimeCategory.Application, MimeKind.Andrew_Inset, "application", "andrew-inset", fileExt);
        else if (ext.equals("tsp"))
            return new MimeType(MimeCategory.Application, MimeKind.DspType, "application", "dsptype", fileExt);
        else if (ext.equals("hta"))
            return new MimeType(MimeCategory.Application, MimeKind.Hta, "application", "hta", fileExt);
        else if (ext.equals("hqx"))
            return new MimeType(MimeCategory.Application, MimeKind.Binhex40, "application", "mac-Binhex40", fileExt);
        else if (ext.equals("nb"))
            return new MimeType(MimeCategory.Application, MimeKind.Mathematica, "application", "mathematica", fileExt);
        else if (ext.equals("oda"))
            return new MimeType(MimeCategory.Application, MimeKind.Oda, "application", "oda", fileExt);
        else if (ext.equals("ogg"))
            return new MimeType(MimeCategory.Application, MimeKind.Ogg, "application", "ogg", fileExt);
        else if (ext.equals("key"))
            return new MimeType(MimeCategory.Application, MimeKind.PGP_Keys, "application", "pgp-keys", fileExt);
        else if (ext.equals("pgp"))
            return new MimeType(MimeCategory.Application, MimeKind.PGP_Signature, "application", "pgp-signature", fileExt);
        else if (ext.equals("prf"))
            return new MimeType(MimeCategory.Application, MimeKind.Pics_Rules, "application", "pics-rules", fileExt);
        else if (ext.equals("rar"))
            return new MimeType(MimeCategory.Application, MimeKind.Rar, "application", "rar", fileExt);
        else if (ext.equals("rdf"))
            return new MimeType(MimeCategory.Application, MimeKind.Rdf, "application", "rdf+xml", fileExt);
        else if (ext.equals("rss"))
            return new MimeType(MimeCategory.Application, MimeKind.Rss, "application", "rss+xml", fileExt);
        else if (ext.equals("apk"))
            return new MimeType(MimeCategory.Application, MimeKind.Android_Package, "application", "vnd.android.package-archive", fileExt);
        else if (ext.equals("cdy"))
            return new MimeType(MimeCategory.Application, MimeKind.Cinderella, "application", "vnd.cinderella", fileExt);
        else if(ext.equals("stl"))
            return new MimeType(MimeCategory.Application, MimeKind.Stl, "application", "vnd.ms-pki.stl", fileExt);
        else if(ext.equals("cod"))
            return new MimeType(MimeCategory.Application, MimeKind.Rim_Cod, "application", "vnd.rim.cod", fileExt);
        else if(ext.equals("mmf"))
            return new MimeType(MimeCategory.Application, MimeKind.Smaf, "application", "vnd.smaf", fileExt);
        else if(ext.equals("sdc"))
            return new MimeType(MimeCategory.Application, MimeKind.Stardivision_Calc, "application", "vnd.stardivision.calc", fileExt);
        else if(ext.equals("sda"))
            return new MimeType(MimeCategory.Application, MimeKind.Stardivision_Draw, "application", "vnd.stardivision.draw", fileExt);
        else if(ext.equals("sdd") || ext.equals("sdp"))
            return new MimeType(MimeCategory.Application, MimeKind.Stardivision_Impress, "application", "vnd.stardivision.impress", fileExt);
        else if(ext.equals("smf"))
            return new MimeType(MimeCategory.Application, MimeKind.Stardivision_Math, "application", "vnd.stardivision.math", fileExt);
        else if(ext.equals("sdw") || ext.equals("vor"))
            return new MimeType(MimeCategory.Application, MimeKind.Stardivision_Writer, "application", "vnd.stardivision.writer", fileExt);
        else if(ext.equals("sgl"))
            return new MimeType(MimeCategory.Application, MimeKind.Stardivision_Writer_Global, "application", "vnd.stardivision.writer-global", fileExt);
        else if (ext.equals("sxc"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Calc, "application", "vnd.sun.xml.calc", fileExt);
        else if (ext.equals("stc"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Calc_Template, "application", "vnd.sun.xml.calc.template", fileExt);
        else if (ext.equals("sxd"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Draw, "application", "vnd.sun.xml.draw", fileExt);
        else if (ext.equals("std"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Draw_Template, "application", "vnd.sun.xml.draw.template", fileExt);
        else if (ext.equals("sxi"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Impress, "application", "vnd.sun.xml.impress", fileExt);
        else if (ext.equals("sti"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Impress_Template, "application", "vnd.sun.xml.impress.template", fileExt);
        else if (ext.equals("sxm"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Math, "application", "vnd.sun.xml.math", fileExt);
        else if (ext.equals("sxw"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Writer, "application", "vnd.sun.xml.writer", fileExt);
        else if (ext.equals("sxg"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Writer_Global, "application", "vnd.sun.xml.writer.global", fileExt);
        else if (ext.equals("stw"))
            return new MimeType(MimeCategory.Application, MimeKind.Sun_Writer_Template, "application", "vnd.sun.xml.writer.template", fileExt);
        else if(ext.equals("abw"))
            return new MimeType(MimeCategory.Application, MimeKind.Apiword, "application", "x-abiword", fileExt);
        else if(ext.equals("dmg"))
            return new MimeType(MimeCategory.Application, MimeKind.Apple_Diskimage, "application", "x-apple-diskimage", fileExt);
        else if(ext.equals("bcpio"))
            return new MimeType(MimeCategory.Application, MimeKind.Bcpio, "application", "x-bcpio", fileExt);
        else if(ext.equals("torrent"))
            return new MimeType(MimeCategory.Application, MimeKind.Bittorrent, "application", "x-bittorrent", fileExt);
        else if(ext.equals("cdf"))
            return new MimeType(MimeCategory.Application, MimeKind.Cdf, "application", "x-cdf", fileExt);
        else if(ext.equals("vcd"))
            return new MimeType(MimeCategory.Application, MimeKind.Cdlink, "application", "x-cdlink", fileExt);
        else if(ext.equals("pgn"))
            return new MimeType(MimeCategory.Application, MimeKind.Chess_Pgn, "application", "x-chess-pgn", fileExt);
        else if(ext.equals("cpio"))
            return new MimeType(MimeCategory.Application, MimeKind.Cpio, "application", "x-cpio", fileExt);
        else if(ext.equals("deb") || ext.equals("udeb"))
            return new MimeType(MimeCategory.Application, MimeKind.Debian_Package, "application", "x-debian-package", fileExt);
        else if(ext.equals("dcr") || ext.equals("dir") || ext.equals("dxr"))
            return new MimeType(MimeCategory.Application, MimeKind.Director, "application", "x-director", fileExt);
        else if(ext.equals("dms"))
            return new MimeType(MimeCategory.Application, MimeKind.Dms, "application", "x-dms", fileExt);
        else if(ext.equals("wad"))
            return new MimeType(MimeCategory.Application, MimeKind.Doom, "application", "x-doom", fileExt);
        else if(ext.equals("dvi"))
            return new MimeType(MimeCategory.Application, MimeKind.Dvi, "application", "x-dvi", fileExt);
        else if(ext.equals("flac"))
            return new MimeType(MimeCategory.Application, MimeKind.Flac, "application", "x-flac", fileExt);
        else if(ext.equals("pfa") || ext.equals("pfb") || ext.equals("gsf") || ext.equals("pcf") || ext.equals("pcf.z"))
            return new MimeType(MimeCategory.Application, MimeKind.Font, "application", "x-font", fileExt);
        else if(ext.equals("mm"))
            return new MimeType(MimeCategory.Application, MimeKind.Freemind, "application", "x-freemind", fileExt);
        else if(ext.equals("gnumeric"))
            return new MimeType(MimeCategory.Application, MimeKind.Gnumeric, "application", "x-gnumeric", fileExt);
        else if(ext.equals("sgf"))
            return new MimeType(MimeCategory.Application, MimeKind.Go_Sgf, "application", "x-go-sgf", fileExt);
        else if(ext.equals("gcf"))
            return new MimeType(MimeCategory.Application, MimeKind.Graphing_Calculator, "application", "x-graphing-calculator", fileExt);
        else if(ext.equals("gtar") || ext.equals("tgz") || ext.equals("taz"))
            return new MimeType(MimeCategory.Application, MimeKind.Gtar, "application", "x-gtar", fileExt);
        else if(ext.equals("hdf"))
            return new MimeType(MimeCategory.Application, MimeKind.Hdf, "application", "x-hdf", fileExt);
        else if(ext.equals("ica"))
            return new MimeType(MimeCategory.Application, MimeKind.Ica, "application", "x-ica", fileExt);
        else if(ext.equals("ins") || ext.equals("isp"))
            return new MimeType(MimeCategory.Application, MimeKind.Internet_signup, "application", "x-internet-signup", fileExt);
        else if(ext.equals("iii"))
            return new MimeType(MimeCategory.Application, MimeKind.IPhone, "application", "x-iphone", fileExt);
        else if(ext.equals("iso"))
            return new MimeType(MimeCategory.Application, MimeKind.Iso9660_Image, "application", "x-iso9660-image", fileExt);
        else if(ext.equals("jmz"))
            return new MimeType(MimeCategory.Application, MimeKind.Jmol, "application", "x-jmol", fileExt);
        else if(ext.equals("chrt"))
            return new MimeType(MimeCategory.Application, MimeKind.Kchart, "application", "x-kchart", fileExt);
        else if(ext.equals("kil"))
            return new MimeType(MimeCategory.Application, MimeKind.Killustrator, "application", "x-killustrator", fileExt);
        else if((ext.equals("skp")) || (ext.equals("skd")) || (ext.equals("skt")) || (ext.equals("skm")))
            return new MimeType(MimeCategory.Application, MimeKind.Koan, "application", "x-koan", fileExt);
        else if((ext.equals("kpr")) || (ext.equals("kpt")))
            return new MimeType(MimeCategory.Application, MimeKind.Kpresenter, "application", "x-kpresenter", fileExt);
        else if(ext.equals("ksp"))
            return new MimeType(MimeCategory.Application, MimeKind.Kspread, "application", "x-kspread", fileExt);
        else if((ext.equals("kwd")) || (ext.equals("kwt")))
            return new MimeType(MimeCategory.Application, MimeKind.Kword, "application", "x-kword", fileExt);
        else if(ext.equals("lha"))
            return new MimeType(MimeCategory.Application, MimeKind.Lha, "application", "x-lha", fileExt);
        else if(ext.equals("lzh"))
            return new MimeType(MimeCategory.Application, MimeKind.Lzh, "application", "x-lzh", fileExt);
        else if(ext.equals("lzx"))
            return new MimeType(MimeCategory.Application, MimeKind.Lzx, "application", "x-lzx", fileExt);
        else if((ext.equals("frm")) || (ext.equals("maker")) || (ext.equals("frame")) || (ext.equals("fb")) || (ext.equals("book")) || (ext.equals("fbdoc")))
            return new MimeType(MimeCategory.Application, MimeKind.Maker, "application", "x-maker", fileExt);
        else if(ext.equals("mif"))
            return new MimeType(MimeCategory.Application, MimeKind.Mif, "application", "x-mif", fileExt);
        else if(ext.equals("wmd"))
            return new MimeType(MimeCategory.Application, MimeKind.Wmd, "application", "x-ms-wmd", fileExt);
        else if(ext.equals("wmz"))
            return new MimeType(MimeCategory.Application, MimeKind.Wmz, "application", "x-ms-wmz", fileExt);
        else if(ext.equals("msi"))
            return new MimeType(MimeCategory.Application, MimeKind.Msi, "application", "x-msi", fileExt);
        else if(ext.equals("pac"))
            return new MimeType(MimeCategory.Application, MimeKind.Proxy_Autoconfig, "application", "x-ns-proxy-autoconfig", fileExt);
        else if(ext.equals("nwc"))
            return new MimeType(MimeCategory.Application, MimeKind.Nwc, "application", "x-nwc", fileExt);
        else if(ext.equals("o"))
            return new MimeType(MimeCategory.Application, MimeKind.Object, "application", "x-object", fileExt);
        else if(ext.equals("oza"))
            return new MimeType(MimeCategory.Application, MimeKind.OZ_Application, "application", "x-oz-application", fileExt);
        else if(ext.equals("p12"))
            return new MimeType(MimeCategory.Application, MimeKind.Pkcs12, "application", "x-pkcs12", fileExt);
        else if(ext.equals("p7r"))
            return new MimeType(MimeCategory.Application, MimeKind.Pkcs7_CertReqResp, "application", "x-pkcs7-certreqresp", fileExt);
        else if(ext.equals("crl"))
            return new MimeType(MimeCategory.Application, MimeKind.Pkcs7_Crl, "application", "x-pkcs7-crl", fileExt);
        else if(ext.equals("qtl"))
            return new MimeType(MimeCategory.Application, MimeKind.Quicktimeplayer, "application", "x-quicktimeplayer", fileExt);
        else if(ext.equals("shar"))
            return new MimeType(MimeCategory.Application, MimeKind.Shar, "application", "x-shar", fileExt);
        else if(ext.equals("sit"))
            return new MimeType(MimeCategory.Application, MimeKind.Stuffit, "application", "x-stuffit", fileExt);
        else if(ext.equals("sv4cpio"))
            return new MimeType(MimeCategory.Application, MimeKind.Sv4cpio, "application", "x-sv4cpio", fileExt);
        else if(ext.equals("sv4crc"))
            return new MimeType(MimeCategory.Application, MimeKind.Sv4crc, "application", "x-sv4crc", fileExt);
        else if(ext.equals("tar"))
            return new MimeType(MimeCategory.Application, MimeKind.Tar, "application", "x-tar", fileExt);
        else if(ext.equals("texinfo") || ext.equals("texi"))
            return new MimeType(MimeCategory.Application, MimeKind.Texinfo, "application", "x-texinfo", fileExt);
        else if(ext.equals("t") || ext.equals("roff"))
            return new MimeType(MimeCategory.Application, MimeKind.Troff, "application", "x-troff", fileExt);
        else if(ext.equals("man"))
            return new MimeType(MimeCategory.Application, MimeKind.Man, "application", "x-troff-man", fileExt);
        else if(ext.equals("ustar"))
            return new MimeType(MimeCategory.Application, MimeKind.Ustar, "application", "x-ustar", fileExt);
        else if(ext.equals("src"))
            return new MimeType(MimeCategory.Application, MimeKind.Source, "application", "x-wais-source", fileExt);
        else if(ext.equals("wz"))
            return new MimeType(MimeCategory.Application, MimeKind.Wingz, "application", "x-wingz", fileExt);
        else if(ext.equals("webarchive"))
            return new MimeType(MimeCategory.Application, MimeKind.Webarchive, "application", "x-webarchive", fileExt);
        else if(ext.equals("crt"))
            return new MimeType(MimeCategory.Application, MimeKind.X509_Cert, "application", "x-x509-ca-cert", fileExt);
        else if(ext.equals("xcf"))
            return new MimeType(MimeCategory.Application, MimeKind.Xcf, "application", "x-xcf", fileExt);
        else if(ext.equals("fig"))
            return new MimeType(MimeCategory.Application, MimeKind.Xfig, "application", "x-xfig", fileExt);
        else if(ext.equals("bin"))
            return new MimeType(MimeCategory.Application, MimeKind.Octet_Stream, "application", "octet-stream", fileExt);
            // video
        else if ((ext.equals("avi")))
            return new MimeType(MimeCategory.Video, MimeKind.Avi, "video", "x-msvideo", fileExt);
        else if ((ext.equals("mpg")) || (ext.equals("mpeg")) || (ext.equals("mpe")))
            return new MimeType(MimeCategory.Video, MimeKind.Mpeg, "video", "mpeg", fileExt);
        else if ((ext.equals("mov")) || (ext.equals("qt")))
            return new MimeType(MimeCategory.Video, MimeKind.QuickTime, "video", "quicktime", fileExt);
        else if ((ext.equals("mp4")))
            return new MimeType(MimeCategory.Video, MimeKind.Mp4, "video", "mp4", fileExt);
        else if ((ext.equals("asf")) || (ext.equals("asx")))
            return new MimeType(MimeCategory.Video, MimeKind.Asf, "video", "x-ms-asf", fileExt);
        else if ((ext.equals("vob")))
            return new MimeType(MimeCategory.Video, MimeKind.Dvd, "video", "dvd", fileExt);
        else if ((ext.equals("3gp")) || (ext.equals("3g2")))
            return new MimeType(MimeCategory.Video, MimeKind.Gpp, "video", "3gpp", fileExt);
        else if ((ext.equals("dv")) || (ext.equals("dif")))
            return new MimeType(MimeCategory.Video, MimeKind.Dv, "video", "dv", fileExt);
        else if ((ext.equals("dl")))
            return new MimeType(MimeCategory.Video, MimeKind.Dl, "video", "dl", fileExt);
        else if ((ext.equals("lsf")) || (ext.equals("lsx")))
            return new MimeType(MimeCategory.Video, MimeKind.La_Asf, "video", "x-la-asf", fileExt);
        else if ((ext.equals("fli")))
            return new MimeType(MimeCategory.Video, MimeKind.Fli, "video", "fli", fileExt);
        else if ((ext.equals("m4v")))
            return new MimeType(MimeCategory.Video, MimeKind.M4v, "video", "m4v", fileExt);
        else if ((ext.equals("mxu")))
            return new MimeType(MimeCategory.Video, MimeKind.MpegUrl, "video", "vnd.mpegurl", fileExt);
        else if ((ext.equals("mng")))
            return new MimeType(MimeCategory.Video, MimeKind.Mng, "video", "x-mng", fileExt);
        else if ((ext.equals("wm")))
            return new MimeType(MimeCategory.Video, MimeKind.Wm, "video", "x-ms-wm", fileExt);
        else if ((ext.equals("wmv")))
            return new MimeType(MimeCategory.Video, MimeKind.Wmv, "video", "x-ms-wmv", fileExt);
        else if ((ext.equals("wmx")))
            return new MimeType(MimeCategory.Video, MimeKind.Wmx, "video", "x-ms-wmx", fileExt);
        else if ((ext.equals("wvx")))
            return new MimeType(MimeCategory.Video, MimeKind.Wvx, "video", "x-ms-wvx", fileExt);
        else if ((ext.equals("movie")))
            return new MimeType(MimeCategory.Video, MimeKind.Movie, "video", "x-sgi-movie", fileExt);
            // audio
        else if ((ext.equals("midi")) || (ext.equals("mid")) || (ext.equals("kar")) || (ext.equals("xmf")))
            return new MimeType(MimeCategory.Audio, MimeKind.Midi, "audio", "midi", fileExt);
        else if ((ext.equals("mp3")) || (ext.equals("mpa")) || (ext.equals("mpga")) || (ext.equals("mpega")) || (ext.equals("mp2")) || (ext.equals("m4a")))
            return new MimeType(MimeCategory.Audio, MimeKind.Mpeg, "audio", "mpeg", fileExt);
        else if ((ext.equals("au")) || (ext.equals("snd")))
            return new MimeType(MimeCategory.Audio, MimeKind.Basic, "audio", "basic", fileExt);
        else if ((ext.equals("wav")))
            return new MimeType(MimeCategory.Audio, MimeKind.Wav, "audio", "x-wav", fileExt);
        else if ((ext.equals("ra")) || (ext.equals("ram")) || (ext.equals("rm")))
            return new MimeType(MimeCategory.Audio, MimeKind.Real, "audio", "x-pn-realaudio", fileExt);
        else if ((ext.equals("wma")))
            return new MimeType(MimeCategory.Audio, MimeKind.MS_Audio, "audio", "x-ms-wma", fileExt);
        else if ((ext.equals("3gpp")))
            return new MimeType(MimeCategory.Audio, MimeKind.Gpp, "audio", "3gpp", fileExt);
        else if ((ext.equals("amr")))
            return new MimeType(MimeCategory.Audio, MimeKind.Amr, "audio", "amr", fileExt);
        else if ((ext.equals("mxmf")))
            return new MimeType(MimeCategory.Audio, MimeKind.Mobile_Xmf, "audio", "mobile-xmf", fileExt);
        else if ((ext.equals("m3u")))
            return new MimeType(MimeCategory.Audio, MimeKind.M3u, "audio", "mpegurl", fileExt);
        else if ((ext.equals("sid")))
            return new MimeType(MimeCategory.Audio, MimeKind.Sid, "audio", "prs.sid", fileExt);
        else if ((ext.equals("aif")) || (ext.equals("aiff")) || (ext.equals("aifc")))
            return new MimeType(MimeCategory.Audio, MimeKind.Aiff, "audio", "x-aiff", fileExt);
        else if ((ext.equals("gsm")))
            return new MimeType(MimeCategory.Audio, MimeKind.Gsm, "audio", "x-gsm", fileExt);
        else if ((ext.equals("wax")))
            return new MimeType(MimeCategory.Audio, MimeKind.Wax, "audio", "x-ms-wax", fileExt);
        else if ((ext.equals("pls")))
            return new MimeType(MimeCategory.Audio, MimeKind.Scpls, "audio", "x-scpls", fileExt);
        else if ((ext.equals("sd2")))
            return new MimeType(MimeCategory.Audio, MimeKind.Sd2, "audio", "x-sd2", fileExt);
            // text
        else if ((ext.equals("xml")))
            return new MimeType(MimeCategory.Text, MimeKind.Xml, "text", "xml", fileExt);
        else if ((ext.equals("rtf")))
            return new MimeType(MimeCategory.Text, MimeKind.Rtf, "text", "rtf", fileExt);
        else if ((ext.equals("txt")) || (ext.equals("asc")) || (ext.equals("text")) || (ext.equals("diff")) || (ext.equals("po")))
            return new MimeType(MimeCategory.Text, MimeKind.Plain, "text", "plain", fileExt);
        else if ((ext.equals("csv")))
            return new MimeType(MimeCategory.Text, MimeKind.Csv, "text", "csv", fileExt);
        else if (ext.equals("htm") || ext.equals("html"))
            return new MimeType(MimeCategory.Text, MimeKind.Html, "text", "html", fileExt);
        else if (ext.equals("js"))
            return new MimeType(MimeCategory.Text, MimeKind.JavaScript, "text", "javascript", fileExt);
        else if (ext.equals("css"))
            return new MimeType(MimeCategory.Text, MimeKind.Css, "text", "css", fileExt);
        else if (ext.equals("xhtml"))
            return new MimeType(MimeCategory.Application, MimeKind.XHtml, "application", "xhtml+xml", fileExt);
        else if (ext.equals("pdf"))
            return new MimeType(MimeCategory.Application, MimeKind.Pdf, "application", "pdf", fileExt);
        else if (ext.equals("doc") || ext.equals("dot"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_Word, "application", "msword", fileExt);
        else if (ext.equals("docx"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_WordX, "application", "vnd.openxmlformats-officedocument.wordprocessingml.document", fileExt);
        else if (ext.equals("dotx"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_WordX, "application", "vnd.openxmlformats-officedocument.wordprocessingml.template", fileExt);
        else if (ext.equals("xls") || ext.equals("xla"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_Excel, "application", "vnd.ms-excel", fileExt);
        else if (ext.equals("xlsx"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_ExcelX, "application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet", fileExt);
        else if (ext.equals("xltx"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_ExcelX, "application", "vnd.openxmlformats-officedocument.spreadsheetml.template", fileExt);
        else if (ext.equals("ppt") || ext.equals("ppz") || ext.equals("pps") || ext.equals("pot"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_PowerPoint, "application", "vnd.ms-powerpoint", fileExt);
        else if (ext.equals("pptx"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_PowerPointX, "application", "vnd.openxmlformats-officedocument.presentationml.presentation", fileExt);
        else if (ext.equals("ppsx"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_PowerPointX, "application", "vnd.openxmlformats-officedocument.presentationml.slideshow", fileExt);
        else if (ext.equals("potx"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_PowerPointX, "application", "vnd.openxmlformats-officedocument.presentationml.template", fileExt);
        else if (ext.equals("mpp"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_Project, "application", "vnd.ms-project", fileExt);
        else if (ext.equals("vsd"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_Visio, "application", "vnd.visio", fileExt);
        else if (ext.equals("mdb"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_Access, "application", "vnd.ms-access", fileExt);
        else if (ext.equals("adp"))
            return new MimeType(MimeCategory.Application, MimeKind.MS_Access_Project, "application", "adp", fileExt);
        else if (ext.equals("odp"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Presentation, "application", "vnd.oasis.opendocument.presentation", fileExt);
        else if (ext.equals("odt"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Text, "application", "vnd.oasis.opendocument.text", fileExt);
        else if (ext.equals("odg"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Graphics, "application", "vnd.oasis.opendocument.graphics", fileExt);
        else if (ext.equals("ods"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Spreadsheet, "application", "vnd.oasis.opendocument.spreadsheet", fileExt);
        else if (ext.equals("odf"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Formular, "application", "vnd.oasis.opendocument.formula", fileExt);
        else if (ext.equals("otg"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Graphics_Template, "application", "vnd.oasis.opendocument.graphics-template", fileExt);
        else if (ext.equals("odi"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Image, "application", "vnd.oasis.opendocument.image", fileExt);
        else if (ext.equals("ots"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Spreadsheet_Template, "application", "vnd.oasis.opendocument.spreadsheet-template", fileExt);
        else if (ext.equals("odm"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Text_Master, "application", "vnd.oasis.opendocument.text-master", fileExt);
        else if (ext.equals("ott"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Text_Template, "application", "vnd.oasis.opendocument.text-template", fileExt);
        else if (ext.equals("oth"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Text_Web, "application", "vnd.oasis.opendocument.text-web", fileExt);
        else if (ext.equals("odb"))
            return new MimeType(MimeCategory.Application, MimeKind.OD_Database, "application", "vnd.oasis.opendocument.database", fileExt);
        else if ((ext.equals("ics")) || (ext.equals("icz")))
            return new MimeType(MimeCategory.Text, MimeKind.Calendar, "text", "calendar", fileExt);
        else if ((ext.equals("323")))
            return new MimeType(MimeCategory.Text, MimeKind.H323, "text", "h323", fileExt);
        else if ((ext.equals("uls")))
            return new MimeType(MimeCategory.Text, MimeKind.Iuls, "text", "iuls", fileExt);
        else if ((ext.equals("mml")))
            return new MimeType(MimeCategory.Text, MimeKind.Mathml, "text", "mathml", fileExt);
        else if ((ext.equals("rtx")))
            return new MimeType(MimeCategory.Text, MimeKind.Richtext, "text", "richtext", fileExt);
        else if ((ext.equals("ts")))
            return new MimeType(MimeCategory.Text, MimeKind.Texmacs, "text", "texmacs", fileExt);
        else if ((ext.equals("phps")))
            return new MimeType(MimeCategory.Text, MimeKind.Text, "text", "text", fileExt);
        else if ((ext.equals("tsv")))
            return new MimeType(MimeCategory.Text, MimeKind.Tab_Separated_Values, "text", "tab-separated-values", fileExt);
        else if ((ext.equals("bib")))
            return new MimeType(MimeCategory.Text, MimeKind.Bibtex, "text", "x-bibtex", fileExt);
        else if ((ext.equals("boo")))
            return new MimeType(MimeCategory.Text, MimeKind.Boo, "text", "x-boo", fileExt);
        else if ((ext.equals("h++")) || (ext.equals("hpp")) || (ext.equals("hxx")) || (ext.equals("hh")))
            return new MimeType(MimeCategory.Text, MimeKind.CPPHeader, "text", "x-c++hdr", fileExt);
        else if ((ext.equals("c++")) || (ext.equals("cpp")) || (ext.equals("cxx")))
            return new MimeType(MimeCategory.Text, MimeKind.CPPSource, "text", "x-c++src", fileExt);
        else if ((ext.equals("h")))
            return new MimeType(MimeCategory.Text, MimeKind.CHeader, "text", "x-chdr", fileExt);
        else if ((ext.equals("htc")))
            return new MimeType(MimeCategory.Text, MimeKind.Component, "text", "x-component", fileExt);
        else if ((ext.equals("csh")))
            return new MimeType(MimeCategory.Text, MimeKind.Csh, "text", "x-csh", fileExt);
        else if ((ext.equals("c")))
            return new MimeType(MimeCategory.Text, MimeKind.CSource, "text", "x-csrc", fileExt);
        else if ((ext.equals("d")))
            return new MimeType(MimeCategory.Text, MimeKind.DSource, "text", "x-dsrc", fileExt);
        else if ((ext.equals("hs")))
            return new MimeType(MimeCategory.Text, MimeKind.Haskell, "text", "x-haskell", fileExt);
        else if ((ext.equals("java")))
            return new MimeType(MimeCategory.Text, MimeKind.Java, "text", "x-java", fileExt);
        else if ((ext.equals("lhs")))
            return new MimeType(MimeCategory.Text, MimeKind.Literate_Haskell, "text", "x-literate-haskell", fileExt);
        else if ((ext.equals("moc")))
            return new MimeType(MimeCategory.Text, MimeKind.Moc, "text", "x-moc", fileExt);
        else if ((ext.equals("p")) || (ext.equals("pas")))
            return new MimeType(MimeCategory.Text, MimeKind.Pascal, "text", "x-pascal", fileExt);
        else if ((ext.equals("gcd")))
            return new MimeType(MimeCategory.Text, MimeKind.Pcs_Gcd, "text", "x-pcs-gcd", fileExt);
        else if ((ext.equals("etx")))
            return new MimeType(MimeCategory.Text, MimeKind.Setext, "text", "x-setext", fileExt);
        else if ((ext.equals("tcl")))
            return new MimeType(MimeCategory.Text, MimeKind.Tcl, "text", "x-tcl", fileExt);
        else if ((ext.equals("tex")) || (ext.equals("ltx")) || (ext.equals("sty")) || (ext.equals("cls")))
            return new MimeType(MimeCategory.Text, MimeKind.Tex, "text", "x-tex", fileExt);
        else if ((ext.equals("vcs")))
            return new MimeType(MimeCategory.Text, MimeKind.VCalendar, "text", "x-vcalendar", fileExt);
        else if ((ext.equals("vcf")))
            return new MimeType(MimeCategory.Text, MimeKind.VCard, "text", "x-vcard", fileExt);
        else
            return null;
    }

    /**
     * Returns the caller's default or parse's table value, the argument given to fromExtension, or
     * whatever setExtension last stored. Any of these can be null.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Pattern test with the receiver as the pattern, so it is not symmetric. An exact equals match
     * counts as a match, and a null argument returns false.
     */
    public boolean matches(MimeType mt) {
        // equals runs first, so values that agree on category, kind and all three strings match
        // without the wildcard checks. equals(null) is false, which the next line returns for a
        // null argument.
        boolean isEqual = equals(mt);
        if (mt == null || isEqual)
            return isEqual;
        return (category == MimeCategory.All)
                || (category == mt.category && (kind == MimeKind.All));
    }

    /**
     * Orders by MimeCategory declaration position, then MimeKind position, ignoring type, subtype
     * and extension. Image sorts before Video, and two Jpeg image values compare as 0 even when
     * their extensions make equals false. A null m throws NullPointerException when m.category is
     * read.
     */
    public int compare(MimeType m) {
        int diff = category.compareTo(m.category);
        if (diff == 0)
            diff = kind.compareTo(m.kind);
        return diff;
    }

    public MimeKind getKind() {
        return kind;
    }

    public MimeCategory getCategory() {
        return category;
    }

    /**
     * Changes a field that equals compares but hashCode does not. A value already in a hash-based
     * collection keeps its bucket, though its equality with other entries can change.
     */
    public void setExtension(String ext) {
        this.extension = ext;
    }

    /**
     * The cast is unchecked, so an argument that is not a MimeType throws ClassCastException. The
     * ordering itself comes from compare.
     */
    @Override
    public int compareTo(Object mime) {
        return compare((MimeType) mime);
    }

    /**
     * Prefers the stored type string, so a parsed value prints in the caller's own spelling
     * (parse("Image/PNG") gives "Image/PNG"). A fromExtension value prints its fixed pair, such as
     * "image/jpeg". A null subtype is printed as "*".
     */
    public String toMimeString() {
        if (type != null) {
            if (subtype != null)
                return type + "/" + subtype;
            else
                return type + "/*";
        } else {

            // Reached only when type is null, which neither parse nor fromExtension produces. Only
            // direct constructor calls can get here. The category's enum name, passed through
            // StringUtils.toLower, stands in for the type.
            if (category != MimeCategory.Other) {
                if (subtype != null)
                    return StringUtils.toLower(category.name(), false) + "/" + subtype;
                else
                    return StringUtils.toLower(category.name(), false) + "/*";
            } else {
                // Other has no type name of its own, so "application" is used as the fallback
                // type.
                if (subtype != null)
                    return "application/" + subtype;
                else
                    return "application/*";
            }
        }
    }

    /**
     * Compares category and kind by reference, and type, subtype and extension through
     * StringUtils.equalsIgnoreCaseNullSafe. Because extension is included, parse("image/jpeg") and
     * fromExtension("jpeg") are not equal: their extensions are "jpg" and "jpeg".
     */
    @Override
    public boolean equals(Object mime) {
        if (this == mime)
            return true;
        // instanceof is false for null, so equals(null) takes the else branch and returns false.
        if ((mime instanceof MimeType)) {
            MimeType m = (MimeType) mime;
            return category == m.category && kind == m.kind &&
                    StringUtils.equalsIgnoreCaseNullSafe(type, m.type) &&
                    StringUtils.equalsIgnoreCaseNullSafe(subtype, m.subtype) &&
                    StringUtils.equalsIgnoreCaseNullSafe(extension, m.extension);
        } else {
            return false;
        }
    }

    // Equal values share category and kind, so hashing those two agrees with equals.
    @Override
    public int hashCode() {
        // setExtension never changes this hash, since extension is not an input here.
        return Objects.hash(category, kind);
    }

    @Override
    public String toString() {
        // String concatenation and logging therefore show the type/subtype form, not the field
        // values.
        return toMimeString();
    }

    // Matches the vendor, "ms", "x-" and plain spellings of an Office subtype.
    private static boolean matchesOffice(String subType, String MS_Type, String ext) {
        // Builds nine candidates from the two stems and tests exact equality. For ("visio", "vsd")
        // they are "vnd.ms-visio", "msvisio", "x-msvisio", "x-ms-visio", "x-dos_ms_visio", "vsd",
        // "x-vsd", "vnd.visio" and "visio". It calls subType.equals, so a null subType would throw
        // NullPointerException.
        return subType.equals("vnd.ms-" + MS_Type)
                || subType.equals("ms" + MS_Type)
                || subType.equals("x-ms" + MS_Type)
                || subType.equals("x-ms-" + MS_Type)
                || subType.equals("x-dos_ms_" + MS_Type)
                || subType.equals(ext)
                || subType.equals("x-" + ext)
                || subType.equals("vnd." + MS_Type)
                || subType.equals(MS_Type);
    }

    /**
     * Declaration order is compare's primary sort key, so inserting or reordering constants
     * changes how values sort. toMimeString uses these names as the type when no type string is
     * stored.
     */
    public enum MimeCategory {
        /**
         * Set by parse for a "*" type. In matches, a receiver with this category accepts every
         * other value.
         */
        All,
        Image,
        /**
         * Sorts before Audio, so compare places "video/mpeg" ahead of "audio/mpeg" even though
         * both have kind Mpeg.
         */
        Video,
        Text,
        Audio,
        Application,
        /**
         * Only parse produces it, from a "multipart" type; fromExtension has no entry for it.
         */
        MultiPart,
        /**
         * Fallback for types parse does not list. toMimeString maps it to the "application" type
         * when no type string is stored.
         */
        Other
    }

    /**
     * compare's secondary sort key, used when categories are equal, by declaration position.
     * Adding a constant in the middle shifts the position of every constant after it.
     */
    public enum MimeKind {
        /**
         * Set by parse for a "*" subtype. In matches it accepts any kind, provided the categories
         * are the same.
         */
        All,
        MS_Excel,
        MS_ExcelX,
        MS_PowerPoint,
        MS_PowerPointX,
        MS_Word,
        MS_WordX,
        MS_Visio,
        MS_Project,
        MS_Access,
        MS_Access_Project,
        OD_Presentation,
        OD_Text,
        OD_Graphics,
        OD_Spreadsheet,
        OD_Formular,
        OD_Database,
        OD_Image,
        OD_Graphics_Template,
        OD_Spreadsheet_Template,
        OD_Text_Master,
        OD_Text_Web,
        OD_Text_Template,
        Pdf,
        Plain,
        Csv,
        Html,
        Css,
        JavaScript,
        Xml,
        XHtml,
        Rtf,
        Jpeg,
        Png,
        Gif,
        Tiff,
        Ico,
        Bmp,
        Basic,
        Wav,
        Real,
        MS_Audio,
        Midi,
        /**
         * Shared by audio and video values built from "mpeg" subtypes; only the category tells
         * them apart.
         */
        Mpeg,
        QuickTime,
        Mp4,
        Asf,
        Dvd,
        Avi,
        Zip,
        Flash,
        Latex,
        Andrew_Inset,
        DspType,
        Hta,
        Binhex40,
        /**
         * Produced only by parse, since fromExtension maps the "cpt" extension to CorelPhotoPaint.
         */
        Compactpro,
        Mathematica,
        Oda,
        Ogg,
        PGP_Keys,
        PGP_Signature,
        Pics_Rules,
        Rar,
        Rdf,
        Rss,
        Android_Package,
        Cinderella,
        Stl,
        Rim_Cod,
        Smaf,
        Stardivision_Impress,
        Stardivision_Math,
        Stardivision_Draw,
        Stardivision_Calc,
        Stardivision_Writer_Global,
        Stardivision_Writer,
        Sun_Calc,
        Sun_Calc_Template,
        Sun_Impress,
        Sun_Draw,
        Sun_Draw_Template,
        Sun_Writer_Global,
        Sun_Writer,
        Sun_Math,
        Sun_Impress_Template,
        Sun_Writer_Template,
        Apiword,
        Apple_Diskimage,
        Bcpio,
        Bittorrent,
        Cdf,
        Cdlink,
        Chess_Pgn,
        Cpio,
        Debian_Package,
        Director,
        Dms,
        Doom,
        Dvi,
        Flac,
        Freemind,
        Gnumeric,
        Go_Sgf,
        Graphing_Calculator,
        Gtar,
        Hdf,
        Ica,
        Internet_signup,
        IPhone,
        Iso9660_Image,
        Jmol,
        Kchart,
        Killustrator,
        Kpresenter,
        Kspread,
        Kword,
        Lha,
        Lzh,
        Lzx,
        Mif,
        Wmd,
        Wmz,
        Msi,
        Proxy_Autoconfig,
        Nwc,
        Object,
        OZ_Application,
        Pkcs12,
        Pkcs7_CertReqResp,
        Pkcs7_Crl,
        Quicktimeplayer,
        Shar,
        Stuffit,
        Sv4cpio,
        Sv4crc,
        Texinfo,
        Troff,
        Man,
        Ustar,
        Source,
        Wingz,
        Webarchive,
        X509_Cert,
        Xcf,
        Xfig,
        Maker,
        Font,
        Tar,
        Koan,
        Amr,
        /**
         * Shared by "video/3gpp" and "audio/3gpp"; fromExtension chooses between them by
         * extension.
         */
        Gpp,
        Sd2,
        Scpls,
        Wax,
        Gsm,
        Aiff,
        Sid,
        M3u,
        Mobile_Xmf,
        XWindowDump,
        XPixmap,
        XBitmap,
        Rgb,
        Portable_Pixmap,
        Portable_Grayma,
        Portable_Bitmap,
        Portable_Anymap,
        /**
         * Like Jng, Jg and the Portable_ kinds, it is produced only by parse.
         */
        Photoshop,
        Jng,
        Jg,
        CorelPhotoPaint,
        CorelDrawTemplate,
        CorelDrawPattern,
        CorelDraw,
        Ras,
        Wbmp,
        Djvu,
        Svg,
        Pcx,
        Ief,
        Movie,
        Wvx,
        Wmx,
        /**
         * Reached from both the "wmv" and "x-ms-wmv" subtypes.
         */
        Wmv,
        Wm,
        MpegUrl,
        M4v,
        Fli,
        La_Asf,
        Dv,
        Dl,
        Mng,
        Java,
        VCard,
        VCalendar,
        Tex,
        Tcl,
        Setext,
        Pcs_Gcd,
        Pascal,
        Moc,
        Literate_Haskell,
        Haskell,
        DSource,
        CSource,
        Csh,
        Component,
        CHeader,
        CPPSource,
        CPPHeader,
        Boo,
        Bibtex,
        /**
         * A kind for the subtype "text", separate from MimeCategory.Text; fromExtension produces
         * it only for phps.
         */
        Text,
        Texmacs,
        Richtext,
        Mathml,
        Iuls,
        Calendar,
        H323,
        Tab_Separated_Values,
        Octet_Stream,
        /**
         * The kind parse assigns when no subtype literal matches, such as for "application/foo".
         * fromExtension returns null rather than producing it.
         */
        Other
    }

}
