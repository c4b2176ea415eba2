/*
 * Holds an item's id, version, name, two path-like strings and an optional list of properties.
 * Each setter ignores null or empty input, so a value once set cannot be cleared, and the getters
 * return "-" for unset fields. Properties are found by a case-insensitive suffix match on their
 * definition id. Ordering, equals and hashCode all rest on the same four getters: id, name, path
 * and title.
 */
package com.talrania.android.utils.cmis.document;

import com.talrania.android.utils.cmis.atom.PropertyParser.Property;
import com.talrania.android.utils.common.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Meta data of an item with a list of properties
 */
public class ItemMetadata implements Serializable, Comparable 
{
	/**
	 * With false the list stays null until the first addProperty creates it.
	 */
	public ItemMetadata(boolean buildProperties) { 
		if (buildProperties)
			this.properties = new ArrayList<Property>(10); 
	}

	private String id = null;
	private String name = null;
	private String version = null;
	private String path = null;
	private String title = null;
	private String location = null;
	private List<Property> properties = null;
	
	/**
	 * The first property whose definition id ends with the new one's id, ignoring case, is
	 * replaced, and the old property is returned. Example: an existing "cmis:name" is replaced by
	 * a property with id "name". With no match the property is appended and null is returned.
	 */
	public Property addProperty(Property property) {
		if (getProperties() != null) {
			for (int i = 0, c = getProperties().size(); i < c; i++) {
				Property p = getProperties().get(i);
				if (StringUtils.endsWithIgnoreCase(p.getDefinitionId(), property.getDefinitionId())) {
					getProperties().set(i, property);
					return p;
				}
			}
		} else
			this.properties = new ArrayList<Property>(10);
		
		getProperties().add(property);
		return null;
	}
	
	public String getId() {
		return id!=null ? id : "-";
	}
	
	public void copyFrom(ItemMetadata item) {
		// The names are crossed but the data is not: setTitle stores into path and setDescription
		// into title, so path goes to path and title goes to title. Properties are merged through
		// addProperty, so matching ones are replaced.
		setId(item.getId());
		setVersion(item.getVersion());
		setName(item.getName());
		setTitle(item.getPath());
		setDescription(item.getTitle());
		if (item.getProperties() != null) {
			for (Property p : item.getProperties())
				addProperty(p);
		}
		// The location field is read directly rather than through a getter.
		setPath(item.location);
	}
	
	/**
	 * Sets the object id
	 */
	public void setId(String id) {
		if (!StringUtils.isNullOrEmpty(id))
			this.id = id;
	}

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		if (!StringUtils.isNullOrEmpty(version))
			this.version = version;
	}
	
	public String getName() {
		return name!=null ? name : "-";
	}
	/**
	 * This stores location, which getRoot returns, not the field behind getPath.
	 */
	public void setPath(String location) {
		if (!StringUtils.isNullOrEmpty(location))
			this.location = location;
	}

	public void setName(String name) {
		if (!StringUtils.isNullOrEmpty(name))
			this.name = name;
	}
	
	public String getPath() {
		return path!=null ? path : "-";
	}

	/** The location set through setPath; null until one is set. */
	public String getRoot() {
		return location;
	}

	/**
	 * This stores path, which getPath returns.
	 */
	public void setTitle(String path) {
		if (!StringUtils.isNullOrEmpty(path))
			this.path = path;
	}
	
	public String getTitle() {
		return title!=null ? title : "-";
	}

	/**
	 * This stores title, which getTitle returns.
	 */
	public void setDescription(String location) {
		if (!StringUtils.isNullOrEmpty(location))
			this.title = location;
	}
	
	public List<Property> getProperties() {
		return this.properties;
	}
	
	/**
	 * This uses the same suffix match as addProperty, so a short id can match more than one
	 * property, and the first in list order is returned.
	 */
	public Property findProperty(String definitionId) {
	    if (getProperties()!=null) {
	        for (Property p : getProperties()) {
	            if (StringUtils.endsWithIgnoreCase(p.getDefinitionId(), definitionId))
	                return p;
	        }
	    }
	        
	    return null;
	}
	
	public Property removeProperty(String definitionId) {
		if (getProperties()!=null) {
			// Only the first match is removed.
			for (int i = 0, c = getProperties().size(); i < c; i++) {
				Property p = getProperties().get(i);
				if (StringUtils.endsWithIgnoreCase(p.getDefinitionId(), definitionId)) {
					getProperties().remove(i);
					return p;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The order is id, then name, then path, then title, all ignoring case. Unset fields compare
	 * as "-".
	 */
	public int compareItems(ItemMetadata other) {
		// identical entities are only equal if all data matches
		int r = StringUtils.compareIgnoreCase(getId(), other.getId());
		
		if (r != 0)
			return r;
		
		r = StringUtils.compareIgnoreCase(getName(), other.getName());
		if (r != 0)
			return r;
		
		r = StringUtils.compareIgnoreCase(getPath(), other.getPath());
		if (r != 0)
			return r;
		
		return StringUtils.compareIgnoreCase(getTitle(), other.getTitle());
	}
	
	@Override
	public int compareTo(Object other) {
		return compareItems((ItemMetadata) other);
	}

    @Override
    public boolean equals(Object o) {
        // The same four getters as compareItems are compared ignoring case. Two items with none of
        // them set are therefore equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemMetadata that = (ItemMetadata) o;

        if (!StringUtils.equalsIgnoreCaseNullSafe(getTitle(), that.getTitle())) return false;
        if (!StringUtils.equalsIgnoreCaseNullSafe(getId(), that.getId())) return false;
        if (!StringUtils.equalsIgnoreCaseNullSafe(getName(), that.getName())) return false;
        return StringUtils.equalsIgnoreCaseNullSafe(getPath(), that.getPath());

    }

    @Override
    public int hashCode() {
        // Each getter is hashed with hashIgnoreCase, to match the case-insensitive equals.
        int result = getId()!=null ? StringUtils.hashIgnoreCase(getId()) : 0;
        result = 31 * result + (getName() != null ? StringUtils.hashIgnoreCase(getName()) : 0);
        result = 31 * result + (getPath() != null ? StringUtils.hashIgnoreCase(getPath()) : 0);
        result = 31 * result + (getTitle() != null ? StringUtils.hashIgnoreCase(getTitle()) : 0);
        return result;
    }

    @Override
    public String toString() {
	    return getClass().getSimpleName() + " " + getId() + " [" + getName() + "] "+ getPath() + " - "+getTitle();
    }
}
