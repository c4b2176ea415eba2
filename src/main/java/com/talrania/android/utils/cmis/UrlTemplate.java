/*
 * Builds URLs from templates whose placeholders are filled from a CMIS storage, an entry and call
 * arguments. Each constructor runs every template string through parseTemplate, which first
 * expands the anchor-based placeholders with expandUrl, prefixes the anchor to relative templates,
 * and splits the text into literal and variable segments. renderEntry, render and the iterator
 * pass a segment array to renderSegments, which sizes a buffer from each segment's length2 and
 * then calls each append2 in order. The static cache, when set, supplies substitutes for unknown
 * placeholder names and is shared by all instances. formatUrl is a separate MessageFormat-based
 * helper that drops optional query parts whose argument is missing.
 */
package com.talrania.android.utils.cmis;

import com.talrania.android.utils.cmis.atom.PropertyParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.document.ItemMetadata;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class UrlTemplate implements Serializable {

	private final static Log2 LOG = Log2.getLogger(UrlTemplate.class);
	/**
	 * Shared by all instances; when non-null, unknown placeholder names are looked up here by
	 * resolveCached, and clearCache sets it back to null.
	 */
	private static Map<String, String> cache=null;

    /**
     * Arguments implementing this marker are appended unencoded by numeric placeholders, whereas
     * all other arguments are URL-encoded.
     */
    public static interface RawTextMarker {
    }

    /**
     * Wraps a CharSequence so it can be passed as an argument and emitted without URL encoding;
     * every method delegates to the wrapped text.
     */
    public static class RawText implements RawTextMarker, CharSequence {

        private final CharSequence text;

        public RawText(CharSequence text) {
            this.text = text;
        }

        @Override
        public char charAt(int index) {
            return this.text.charAt(index);
        }

        @Override
        public boolean equals(Object obj) {
            // Unwraps another RawText so the comparison is made between the inner texts.
            if (obj instanceof RawText) obj = ((RawText) obj).text;
            return this.text.equals(obj);
        }

        @Override
        public int hashCode() {
            return this.text.hashCode();
        }

        @Override
        public int length() {
            return this.text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return this.text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return this.text.toString();
        }

    }

    public static void clearCache() {
		if (cache!=null) {
			cache.clear();
			cache = null;
		}
	}

    /* formatting utils */

    public static String expandUrl(String url, String format) {
        // replaceFirst substitutes only the first occurrence of each placeholder, and
        // quoteReplacement keeps '$' and '\' in the URL literal.
        if (format.contains("{url}")) {
            format = format.replaceFirst("\\{url\\}", Matcher.quoteReplacement(url));
        }
        if (format.contains("{protocol}") ||
                format.contains("{host}") ||
                format.contains("{port}") ||
                format.contains("{:port}")) {
            // The URL is parsed only when one of these placeholders occurs; if it is malformed
            // they are all left in the text unchanged.
            try {
                URL baseUrl = new URL(url);
                format = format.replaceFirst("\\{protocol\\}", baseUrl.getProtocol());
                format = format.replaceFirst("\\{host\\}", baseUrl.getHost());
                if (baseUrl.getPort()>0 && baseUrl.getPort()!=baseUrl.getDefaultPort()) {
                    format = format.replaceFirst("\\{port\\}", String.valueOf(baseUrl.getPort()));
                    format = format.replaceFirst("\\{:port\\}", ":"+String.valueOf(baseUrl.getPort()));
                } else {
                    format = format.replaceFirst("\\{port\\}", "");
                    format = format.replaceFirst("\\{:port\\}", "");
                }
            } catch (MalformedURLException e) {
            }
        }
        if (format.contains("{hosturl}")) {
        	int p1 = url.indexOf("://");
        	if (p1>0) {
        		p1+=3;
            	int p2 = url.indexOf('/', p1);
            	if (p2>0) {
                    format = format.replaceFirst("\\{hosturl\\}", Matcher.quoteReplacement(url.substring(0, p2)));
            	} else {
                    format = format.replaceFirst("\\{hosturl\\}", Matcher.quoteReplacement(url));
            	}
        	} else {
                format = format.replaceFirst("\\{hosturl\\}", "");
        	}
        }
        return format;
    }

    /** Formats the given template with URL-encoded arguments. Optional query
     * parts (starting at '?' or '&') that end with a numeric placeholder are
     * skipped if the matching argument is missing or empty.
     * */
    public static String formatUrl(String format, Object... args) {

        // Non-null arguments become URL-encoded strings and nulls stay null, so the optional-part
        // test below can see missing values.
        Object[] oargs = new Object[args!=null ? args.length : 0];

        if (args!=null && args.length>0) {

            int a_index = 0;

            for (Object o : args) {
                if (o != null) {
                    oargs[a_index] = StringUtils.urlEncode(o.toString());
                } else {
                    oargs[a_index] = null;
                }
                a_index++;
            }
        }

        // Query parts run from each '?' or '&' to the next '&'. For "x?a=1&b={1}" with args ("v",
        // null), the part "&b={1}" ends in '}', its index reads as 1, and oargs[1] is null, so the
        // result is "x?a=1".
        int pos = format.indexOf('?');
        if (pos>=0) {
            StringBuilder format_repaired = new StringBuilder(format.length()+(oargs.length*10));

            /* add part before first optional begins: */
            format_repaired.append(format, 0, pos);

            // Stays 1 until a part is kept, so the first kept part gets '?' even when it began
            // with '&' because an earlier part was dropped.
            int k2 = 1;
            while (pos<format.length()) {
                int pos2 = format.indexOf('&', pos+1);
                /* no further optional -> take up to end of format-string */
                if (pos2<0) pos2 = format.length();
                boolean remove_pl = false;
                if (format.charAt(pos2-1)=='}') {
                    /* last char of optional is placeholder */
                    int n_index = pos2-2;
                    // Digits are read right to left before the closing '}', with u_index as the
                    // place value: "{12}" gives 2, then 2+1*10 = 12, then stops at '{'.
                    int f_index = 0, u_index = 1;
                    while (n_index>0) {
                        char c = format.charAt(n_index);
                        int s_index = c - 48;
                        if (s_index>=0 && s_index<10) {
                            f_index+= (s_index*u_index);
                            u_index*= 10;
                            n_index--;
                        } else {
                            /* no numeric placeholder */
                            if (u_index==1) f_index = -1;
                            break;
                        }
                    }
                    // The part is dropped when its index lies past the arguments or the encoded
                    // argument is null or empty.
                    if (f_index>=0 && (f_index>=oargs.length || oargs[f_index]==null ||
                            StringUtils.isNullOrEmpty(oargs[f_index].toString()) )) {
                        /* this optional is nullable -> remove */
                        remove_pl = true;
                    }
                }
                if (!remove_pl) {
                    if (k2>0) {
                        // Skips the part's own leading '?' or '&' and writes '?' instead.
                        format_repaired.append('?').append(format, pos+1, pos2);
                        k2 = 0;
                    } else {
                        format_repaired.append(format, pos, pos2);
                    }
                }
                pos = pos2;
            }
            format = format_repaired.toString();
        }

        /* run the standard MessageFormat */
        MessageFormat mf = new MessageFormat(format);
        // MessageFormat applies its own quoting rules, so a single quote in the format text
        // changes how the following text is read.
        return mf.format(oargs);
    }


    /* instance part */

    protected final int kind;

    protected final boolean optional;

    /**
     * One parsed segment array per template; the list is empty when no template was given, in
     * which case both render methods return null for every index.
     */
    protected List<Segment[]> templates = null;

    public UrlTemplate(int kind, String anchor, String template, boolean optional) {
        this.kind = kind;
        this.optional = optional;
        // A null or empty template leaves the list empty instead of being parsed.
        if (template!=null && template.length()>0) {
            templates = new ArrayList<Segment[]>(1);
            templates.add(parseTemplate(anchor, template));
        } else {
            this.templates = new ArrayList<Segment[]>(3);
        }
    }

    public UrlTemplate(int kind, String anchor, String[] templateUrl, boolean optional) {
        this.kind = kind;
        this.optional = optional;
        if (templateUrl!=null && templateUrl.length>0) {
            templates = new ArrayList<Segment[]>(templateUrl.length);
            // Every template in the array is parsed against the same anchor.
            for (String template : templateUrl) templates.add(parseTemplate(anchor, template));
        } else {
            templates = new ArrayList<Segment[]>(3);
        }
    }

    /* holder/wrapper classes */

    protected static interface Segment extends Serializable {

        /**
         * Length of this segment's rendering for the same inputs, used only to size the buffer in
         * renderSegments; some cases return an estimate.
         */
        int length2(CmisStorage context, CmisEntry entry, Object[] args);

        /**
         * Raw text of the segment: the literal, or the variable name without braces.
         */
        String text();

    	/**
    	 * Appends the rendering of this segment to buffer and returns that buffer.
    	 */
    	StringBuilder append2(StringBuilder buffer, CmisStorage context, CmisEntry entry, Object[] args);

    }

    protected static class LiteralSegment implements Segment {

    	private final String text;

    	public LiteralSegment(String text) {
    		this.text = text;
    	}

		@Override
		public int length2(CmisStorage context, CmisEntry entry, Object[] args) {
			return text.length();
		}

        @Override
        public String text() {
            return text;
        }

        @Override
		public StringBuilder append2(StringBuilder buffer, CmisStorage context, CmisEntry entry, Object[] args) {
			return buffer.append(text);
		}

		@Override
		public String toString() {
			return text;
		}
    }

    protected static class VariableSegment implements Segment {

    	/**
    	 * Modes 0 to 4 need an entry and modes 5 to 8 need a context with at least one child;
    	 * without them the placeholder is written back as it came.
    	 */
    	private static final int EVAL_ID = 0;
    	private static final int EVAL_ICON = 1;
    	private static final int EVAL_FILE = 2;
    	private static final int EVAL_SELFURL = 3;
    	private static final int EVAL_WEBSERVICEURL = 4;
    	private static final int EVAL_WORKSPACE = 5;
    	private static final int EVAL_WORKSPACEURL = 6;
    	private static final int EVAL_PROPERTY = 7;
        private static final int EVAL_STORAGE = 8;

        /**
         * Negative modes skip that guard: EVAL_IDX reads call arguments, EVAL_MISS is an unknown
         * name and EVAL_SUB one replaced from the cache.
         */
        private static final int EVAL_IDX = -1;
    	private static final int EVAL_MISS = -2;
    	private static final int EVAL_SUB = -3;

    	/**
    	 * Starts as EVAL_IDX and stays so only when the name parses as an integer.
    	 */
    	private int mode = -1;
    	private String name;
    	private int index = -1;

    	public VariableSegment(String name) {
    		this.name = name;
    		try {
    			// Negative numbers also parse, but they later fail the index>=0 check and render
    			// as the placeholder.
    			index = Integer.parseInt(name);
    		} catch (NumberFormatException e) {
    			if (name.equalsIgnoreCase("id")) {
    				mode = EVAL_ID;
    			} else
    			if (name.equalsIgnoreCase("icon")) {
    				mode = EVAL_ICON;
    			} else
    			if (name.equalsIgnoreCase("file")) {
    				mode = EVAL_FILE;
    			} else
    			if (name.equalsIgnoreCase("workspace")) {
    				mode = EVAL_WORKSPACE;
    			} else
    			if (name.equalsIgnoreCase("selfurl")) {
    				mode = EVAL_SELFURL;
                } else
                if (name.equalsIgnoreCase("storage")) {
                    mode = EVAL_STORAGE;
    			} else
                if (name.equalsIgnoreCase("webserviceurl")) {
    				mode = EVAL_WEBSERVICEURL;
    			} else
    			if (name.equalsIgnoreCase("workspaceurl")) {
    				mode = EVAL_WORKSPACEURL;
    			} else
    			if (StringUtils.startsWithIgnoreCase(name, "property:")) {
    				mode = EVAL_PROPERTY;
    				// Strips the 9-character "property:" prefix so name holds only the property
    				// name.
    				this.name = name.substring(9);
    			} else
    				mode = EVAL_MISS;
    		}
		}

    	private StringBuilder appendPlaceholder(StringBuilder buffer) {
    		return buffer.append('{').append(this.name).append('}');
    	}

    	/**
    	 * The lookup key is the name with its first and last characters removed; on a hit the
    	 * segment is changed for good, so later renderings use the substitute even if the cache is
    	 * cleared.
    	 */
    	private void resolveCached() {
			if (cache!=null) {
				String sub = cache.get(name.substring(1, name.length()-1));
				if (sub!=null) {
					name = sub;
					mode = EVAL_SUB;
				}
			}
    	}

        @Override
		public int length2(CmisStorage context, CmisEntry entry, Object[] args) {

        	// Same guard as in append2; name.length()+2 is the length of the braced placeholder.
        	if ((entry==null && mode>=0 && mode<5) || ((context==null || context.getChildCount()==0) && mode>=5)) {
        		return this.name.length()+2;
        	}

    		// Numeric arguments are measured before URL encoding, so the real output can be
    		// longer; the StringBuilder grows as needed.
    		switch (mode) {
	    		case EVAL_MISS: {
	    			resolveCached();
	    		} break;
	    		case EVAL_ID: {
	    			return entry.getId2()!=null ? entry.getId2().length() : 0;
	    		}
	    		case EVAL_ICON: {
	    			return entry.getComment()!=null ? entry.getComment().length() : 0;
	    		}
	    		case EVAL_FILE: {
	    			return (entry instanceof DocumentItem) ? ((DocumentItem)entry).getName2().length() :
	    				this.name.length()+2;
	    		}
	    		case EVAL_SELFURL: {
	    			return entry.getSelfUrl()!=null ? entry.getSelfUrl().toString().length() : this.name.length()+2;
	    		}
	    		case EVAL_WEBSERVICEURL: {
	    			if (entry!=null) return entry.getAlternateUrl()!=null ? entry.getAlternateUrl().toString().length() : this.name.length()+2;
					return (context.getChild(0)!=null ? context.getChild(0).getAlternateUrl().toString().length() : 0);
	    		}
	    		case EVAL_WORKSPACE: {
	    			if (entry!=null) return entry.getWorkspaceId().length();
					return (context.getChild(0)!=null ? context.getChild(0).getWorkspaceId().length() : 0);
	    		}
	    		case EVAL_WORKSPACEURL:
                case EVAL_PROPERTY: {
	    			// These values depend on lookups, so a fixed guess is used instead.
	    			return 30; /* estimated length */
	    		}
                case EVAL_STORAGE: {
                    return context.getRepositoryId().length();
                }
	    		case EVAL_IDX: {
	    			if (args!=null && index>=0 && args.length>index && args[index]!=null) {
	    				return args[index].toString().length();
		        	}
	    		} break;
	    		default:
	    			return this.name.length()+2;
    		}
    		return this.name.length()+2;
		}

        @Override
        public String text() {

            if (mode == EVAL_MISS) {
                resolveCached();
            }

            return this.name;
        }

		@Override
		public StringBuilder append2(StringBuilder buffer, CmisStorage context, CmisEntry entry, Object[] args) {

			// Writes "{name}" back when the inputs this mode depends on are missing.
			if ((entry==null && mode>=0 && mode<5) || ((context==null || context.getChildCount()==0) && mode>=5)) {
        		return appendPlaceholder(buffer);
        	}

			switch (mode) {
				// Falls through to the placeholder at the end, now carrying the cached substitute
				// if there was one.
				case EVAL_MISS: {
					resolveCached();
				} break;
				case EVAL_ID: {
					return buffer.append(StringUtils.urlEncode(entry.getId2()));
				}
				case EVAL_ICON: {
					if (entry.getComment()!=null)
						return buffer.append(StringUtils.urlEncode(entry.getComment()));
					else
						return buffer;
				}
				case EVAL_FILE: {
					if (entry instanceof DocumentItem)
						return buffer.append(StringUtils.urlEncode(((DocumentItem)entry).getName2()));
					else
						return appendPlaceholder(buffer);
				}
				case EVAL_SELFURL: {
					if (entry.getSelfUrl()==null) return appendPlaceholder(buffer);
					return buffer.append(entry.getSelfUrl().toString());
				}
				case EVAL_WEBSERVICEURL: {
					/* webservice url: protocol, host, port and the path in front of a
					 * known webservice location of the self or alternate url */

					if (entry!=null) {

						List<URL> entryCollection = new ArrayList<URL>();
						if (entry.getSelfUrl()!=null) entryCollection.add(entry.getSelfUrl());
						if (entry.getAlternateUrl()!=null) entryCollection.add(entry.getAlternateUrl());

						if (!entryCollection.isEmpty()) {

							/* known webservice locations */
							List<String> wsLocCollection = new ArrayList<String>();
							wsLocCollection.add("/cmis");
							wsLocCollection.add("/homelocation");

							/* 1. Check every URL for valid wsloc */
							boolean found = false;
							for (URL curr: entryCollection) {
								for (String loc: wsLocCollection) {
									if (curr.getPath().contains(loc)) {
										String[] vals = curr.getPath().split(loc);
										if (vals.length > 0) {
											buffer.append(curr.getProtocol()).append("://").append(curr.getHost());
											if (curr.getPort()>0 && curr.getPort()!=curr.getDefaultPort()) {
												buffer.append(':').append(curr.getPort());
											}
											buffer.append(vals[0]);
											found = true;
											break;
										}
									}
								}
								if (found) break;
							}

							/* 2. Check if nothing found */
							if (found==false && !entryCollection.isEmpty()) {
								URL curr = entryCollection.get(0);
								buffer.append(curr.getProtocol()).append("://").append(curr.getHost());
								if (curr.getPort()>0 && curr.getPort()!=curr.getDefaultPort()) {
									buffer.append(':').append(curr.getPort());
								}
							}
							return buffer;
						}
					}
					// Reached without an entry or when the entry has neither URL.
					return appendPlaceholder(buffer);
				}
				case EVAL_WORKSPACE: {
					if (entry!=null) return buffer.append(StringUtils.urlEncode(entry.getWorkspaceId()));
					return buffer.append(StringUtils.urlEncode(context.getChild(0)!=null ? context.getChild(0).getWorkspaceId() : ""));
				}
				case EVAL_WORKSPACEURL: {
			        /* 1. Get the workspace item of the entry and prepare the server prefix */
					CmisEntry wsItem = null;
					// The workspace is found by the entry's alternate URL, then by its workspace
					// id; without an entry the first child is used.
					if (entry != null) {
						if (entry.getAlternateUrl()!=null) {
							wsItem = context.findEntryByUrl(entry.getAlternateUrl().toString());
							if (wsItem == null) wsItem = context.findChild(entry.getWorkspaceId());
						} else {
							wsItem = context.findChild(entry.getWorkspaceId());
						}
					} else {
						wsItem = context.getChild(0);
						LOG.warn("UrlFormat::append: no entry passed - using first Workspace");
					}
					if (wsItem!=null) {
						URL altUrl = wsItem.getAlternateUrl();
						if (altUrl!=null) {
	            			/* omit the port if it is the protocol's default */
							buffer.append(altUrl.getProtocol()).append("://").append(altUrl.getHost());
							if (altUrl.getPort()>0 && altUrl.getPort()!=altUrl.getDefaultPort()) {
								buffer.append(':').append(altUrl.getPort());
							}
				            // Only the path before "/cmis" is appended; a path without "/cmis"
				            // leaves just protocol, host and port.
				            if (altUrl.getPath().contains("/cmis")) {
				            	String[] templs = altUrl.getPath().split("/cmis");
					            if (templs.length > 0) {
					            	buffer.append(templs[0]);
					            }
				            }
				            return buffer;
						} else {
							return appendPlaceholder(buffer);
						}
					} else {
						return appendPlaceholder(buffer);
					}
				}
				case EVAL_PROPERTY: {
					CmisEntry wsItem = null;
					// Unlike EVAL_WORKSPACEURL, an entry without an alternate URL falls back to
					// the first child, not to its workspace id.
					if (entry != null && entry.getAlternateUrl()!=null) {
						wsItem = context.findEntryByUrl(entry.getAlternateUrl().toString());
					} else {
						wsItem = context.getChild(0);
					}
					
					if (wsItem!=null) {
						// Any workspace entry found here must be a CmisWorkspace, or the cast
						// throws.
						ItemMetadata pp = ((CmisWorkspace)wsItem).storageName();
						PropertyParser.Property prp = pp.findProperty(name);
						if (prp!=null) {
							// Values labelled "propertyUri" are written as-is; all other values
							// are URL-encoded.
							if (StringUtils.equalsIgnoreCaseNullSafe(prp.getLabel(),  "propertyUri")) {
								return buffer.append(prp.getValue());
							} else {
								return buffer.append(StringUtils.urlEncode(prp.getValue()));
							}
						}
					}
					/* property not found: put out the placeholder */
					return buffer.append('{').append("property:").append(name).append('}');
				}
                case EVAL_STORAGE: {
                    return buffer.append(StringUtils.urlEncode(context.getRepositoryId()));
                }
				case EVAL_IDX: {
					if (args==null) {
						return appendPlaceholder(buffer);
					} else
					if (index>=0 && args.length>index && args[index]!=null) {
						// RawTextMarker arguments skip encoding; all others are URL-encoded.
						if (args[index] instanceof RawTextMarker) {
							return buffer.append(args[index].toString());
						} else {
							return buffer.append(StringUtils.urlEncode(args[index].toString()));
						}
					} else {
						return appendPlaceholder(buffer);
					}
				}
				default: {
					/* unresolved placeholders are put out as they came */
					return appendPlaceholder(buffer);
				}
			}
			return appendPlaceholder(buffer);
		}

		@Override
		public String toString() {
			return "{"+this.name+"}";
		}

    }

    /* parsing */

    protected static Segment[] parseTemplate(String anchor, String template) {
    	// Expansion runs first, so {url}, {hosturl} and the like become literal text before the
    	// scan.
    	template = expandUrl(anchor, template);
        ArrayList<Segment> result = new ArrayList<Segment>(10);
        if (!StringUtils.startsWithIgnoreCase(template, "http") &&
                template.charAt(0)!='{' &&
                !StringUtils.isNullOrEmpty(anchor)) {
            if (anchor.charAt(anchor.length()-1)=='/' &&
                    template.charAt(0)=='/') {
                result.add(new LiteralSegment(anchor.substring(0,anchor.length()-1)));
            } else
			if (anchor.charAt(anchor.length()-1)!='/' &&
			        template.charAt(0)!='/') {
			    result.add(new LiteralSegment(anchor+"/"));
			} else {
                result.add(new LiteralSegment(anchor));
			}
        }
        // Text outside braces becomes literal segments and each "{...}" a variable, e.g. "a{0}b"
        // gives "a", {0}, "b"; a '{' with no later '}' leaves the rest as a literal.
        int p1 = 0, p2, p3;
        while (p1 < template.length()) {
            p2 = template.indexOf('{',p1);
            if (p2 < 0) {
                result.add(new LiteralSegment(template.substring(p1)));
                break;
            } else {
                p3 = template.indexOf('}',p2);
                if (p3 <= p2) {
                    result.add(new LiteralSegment(template.substring(p1)));
                    break;
                } else {
                	if (p2!=p1)
                		result.add(new LiteralSegment(template.substring(p1,p2)));
                	String expr = template.substring(p2+1, p3);
                	result.add(new VariableSegment(expr));
                }
            }
            p1 = p3+1;
        }
        return result.toArray(new Segment[] {});
    }


    /* rendering */

    private static CharSequence renderSegments(Segment[] format, CmisStorage context, CmisEntry entry, Object... args) {
        // Two passes over the same segments: the summed length2 plus 10 sets the initial capacity,
        // then append2 fills the buffer. length2 may already resolve cached names.
        int l = 10;
        for (Segment c : format)
            l+= c.length2(context, entry, args);
        StringBuilder result = new StringBuilder(l);
        for (Segment c : format) {
            c.append2(result, context, entry, args);
        }
        return result;
    }

    /**
     * Returns null for an index outside the list or an empty template.
     */
    public CharSequence renderEntry(int index, CmisStorage context, CmisEntry entry, Object... args) {
        if (index<templates.size() && index>=0) {
            Segment[] template = templates.get(index);
            if (template!=null && template.length>0) {
                return renderSegments(template,context,entry,args);
            }
        }
        return null;
    }

    /**
     * Passes no context or entry, so only numeric and cached names are resolved and all other
     * placeholders come out in braces.
     */
    public CharSequence render(int index,Object... args) {
        if (index<templates.size() && index>=0) {
            Segment[] template = templates.get(index);
            if (template!=null && template.length>0) {
                return renderSegments(template, null, null, args);
            }
        }
        return null;
    }

    public Iterator<CharSequence> iterator(CmisStorage context, CmisEntry entry, Object... args) {
    	return new UrlTemplateIterator(this,context,entry,args);
    }

    /**
     * Renders each template in list order with the same context, entry and arguments; index starts
     * at -1 because advance increments before rendering.
     */
    protected static class UrlTemplateIterator implements Iterator {

    	private final UrlTemplate template;
    	private final CmisStorage repository;
    	private final CmisEntry entry;
    	private final Object[] args;
    	private int index;

    	public UrlTemplateIterator(UrlTemplate template, CmisStorage repository, CmisEntry entry, Object... args) {
    		this.template = template;
    		this.repository = repository;
    		this.entry = entry;
    		this.args = args;
    		index = -1;
    	}

    	public CharSequence advance() {
    		index++;
    		return template.renderEntry(index, repository, entry, args);
    	}

		@Override
		public boolean hasNext() {
			// True while templates remain after the last one rendered, e.g. size 2 allows index -1
			// and 0.
			return index<template.size()-1;
		}

		@Override
		public Object next() {
			return advance();
		}

		@Override
		public void remove() {
			return;
		}

    }

    /* meta section */

	public List<String> getFirstLiterals() {
		// Collects the first segment's text of each template: the anchor or leading literal, or
		// the bare variable name when the template starts with a placeholder.
		List<String> templateRoots = new ArrayList<String>(this.size());
		for (Segment[] template : this.templates) {
			templateRoots.add(template[0].text());
		}
		return templateRoots;
	}

	public boolean isOptional() {
		return optional;
	}

	public int getKind() {
		return kind;
	}

	public int size() {
		return templates.size();
	}

}
