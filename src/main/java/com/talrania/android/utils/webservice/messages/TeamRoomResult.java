/*
 * Wraps the team room data that ObjectInfo fills from a JSON reply, along with the storage folder
 * it belongs to.
 */
package com.talrania.android.utils.webservice.messages;

import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.webservice.ObjectInfo;

public class TeamRoomResult extends ObjectInfo {

    private final CmisFolder room;

    protected TeamRoomResult(CmisFolder room) {
        this.room = room;
    }

    @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
    protected static TeamRoomResult parse(CmisFolder room, JSONObject data) {
        Object teamroom = data.opt("teamroom");
        // Reads a nested "teamroom" object when there is one. Otherwise the whole reply is treated
        // as the room data.
        JSONObject teamroomInfo = (teamroom != null && teamroom instanceof JSONObject) ? (JSONObject) teamroom : data;
        TeamRoomResult ti = new TeamRoomResult(room);
        // Gives null when populateFromJson returns null, even though a room folder was supplied.
        return ObjectInfo.populateFromJson(ti, teamroomInfo) == null ? null : ti;
    }

    public CmisFolder getRoom() {
        return room;
    }
}
