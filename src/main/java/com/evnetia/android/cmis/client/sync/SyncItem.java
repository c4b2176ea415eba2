/*
 * Immutable, serializable record of one repository object's sync status: object id, value, integer
 * state and display label. State 0 counts as not synchronized, and states 1 to 4 select an overlay
 * icon resource; two items are equal when value, object id and state match, while the label does
 * not take part.
 */
package com.evnetia.android.cmis.client.sync;

import com.evnetia.android.cmis.client.ResourceIds;

import java.io.Serializable;

public class SyncItem implements Serializable
{

    private final String  objectId;
    private final String  value;
    /**
     * Values 1 to 4 have icons; 0 and any other value give no icon.
     */
    private final int state;
    private final String label;

    protected SyncItem(String pObjectId, String pValue, int pState, String pLabel)
    {
        super();

        objectId = pObjectId;
        value = pValue;
        state = pState;
        label = pLabel;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
	 * @return the objectId
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return whether the item is synchronized
	 */
	@SuppressWarnings("WeakerAccess")
    public boolean isSynchronized() {
		// Any state other than 0 counts as synchronized, including values that have no icon.
		return state != 0;
	}

    public int getSyncIconRes()
    {
    	// Stays 0 for states outside 1 to 4, so callers get no resource id; states 1, 3 and 4
    	// share one icon and 2 has its own.
    	int result = 0;
        switch (state)
        {
        case 1:
            result = ResourceIds.DrawableResources.synchronized_modified;
            break;
        case 2:
            result = ResourceIds.DrawableResources.overlay_sync_blue;
            break;

        case 3:
            result = ResourceIds.DrawableResources.synchronized_modified;
            break;
        case 4:
            result = ResourceIds.DrawableResources.synchronized_modified;
            break;
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result =  false;
        if (o == this) {
            result = true;
        }
        else
        {
            if (o instanceof SyncItem)
            {
                final SyncItem other = (SyncItem) o;
                // Compares value, object id and state; the label is ignored, so items differing
                // only by label are equal.
                result = other.value.equals(value) && other.objectId.equals(objectId) && other.state == state;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Leaves out state, so equal items always hash alike while items that differ only by state
        // collide.
        return objectId.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString()
    {
        return SyncItem.class.getSimpleName() + " " + objectId + '/' + value + ' ' + state;
    }
}
