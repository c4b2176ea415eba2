/*
 * Parses a team room policy from JSON: policy groups, security levels and an enforce-primary-group
 * flag. The "groups" and "securitylevels" values may each be one object or an array. The
 * constructor tries the single object first and falls back to the array. Entries that are not
 * objects, or that fail to parse, are skipped. A list stays null until something is added, so
 * callers must expect null rather than an empty list.
 */
package com.talrania.android.utils.webservice.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrania.android.utils.webservice.ObjectInfo;

public class TeamRoomPolicy implements Serializable {

    public static class TeamRoomPolicyGroup extends ObjectInfo {
        protected TeamRoomPolicyGroup() {
            super();
        }

        protected static TeamRoomPolicyGroup parse(JSONObject data) {
            TeamRoomPolicyGroup group = new TeamRoomPolicyGroup();
            // Gives null when populateFromJson returns null, so an unparseable entry is never
            // added.
            return ObjectInfo.populateFromJson(group, data) == null ? null : group;
        }
    }

    public static class TeamRoomSecurityLevel extends ObjectInfo {
        protected TeamRoomSecurityLevel() {
            super();
        }

        protected static TeamRoomSecurityLevel parse(JSONObject data) {
            TeamRoomSecurityLevel levels = new TeamRoomSecurityLevel();
            // Same rule as the group parser: null when populateFromJson rejects the data.
            return ObjectInfo.populateFromJson(levels, data) == null ? null : levels;
        }
    }

    private List<TeamRoomPolicyGroup> groups = null;
    private List<TeamRoomSecurityLevel> securityLevels = null;
    private boolean enforcePrimaryGroup = false;

    protected TeamRoomPolicy(JSONObject data) {
        // optJSONObject gives null for an array, so addGroup returns false and the array branch
        // runs. An object that fails to parse also returns false, but then no array is found.
        if (!addGroup(data.optJSONObject("groups"), 1)) {
            JSONArray groups = data.optJSONArray("groups");
            if (groups != null) {
                int count = groups.length();
                for (int ii = 0; ii < count; ii++) {
                    // Each entry's result is ignored, so non-object or rejected elements are
                    // simply skipped. The list is sized to the full array length.
                    addGroup(groups.optJSONObject(ii), count);
                }
            }
        }
        if (!addSecurityLevel(data.optJSONObject("securitylevels"), 1)) {
            JSONArray levels = data.optJSONArray("securitylevels");
            if (levels != null) {
                int count = levels.length();
                for (int ii = 0; ii < count; ii++) {
                    addSecurityLevel(levels.optJSONObject(ii), count);
                }
            }
        }
        // Missing or non-boolean values fall back to false.
        enforcePrimaryGroup = data.optBoolean("enforceprimarygroup", false);
    }

    private boolean addGroup(JSONObject object, int size) {
        boolean added = false;
        if (object != null) {
            TeamRoomPolicyGroup g = TeamRoomPolicyGroup.parse(object);
            if (g != null) {
                // The list is created lazily with the expected size: 1 for a single object, or the
                // array length.
                if (groups == null) {
                    groups = new ArrayList<>(size);
                }
                groups.add(g);
                added = true;
            }
        }
        return added;
    }

    private boolean addSecurityLevel(JSONObject object, int size) {
        boolean added = false;
        if (object != null) {
            TeamRoomSecurityLevel sl = TeamRoomSecurityLevel.parse(object);
            if (sl != null) {
                if (securityLevels == null) {
                    securityLevels = new ArrayList<>(size);
                }
                securityLevels.add(sl);
                added = true;
            }
        }
        return added;
    }

    /**
     * Returns null when the data had no usable groups.
     */
    public List<TeamRoomPolicyGroup> getGroups() {
        return groups;
    }

    public boolean getEnforcePrimaryGroup() {
        return enforcePrimaryGroup;
    }
}
