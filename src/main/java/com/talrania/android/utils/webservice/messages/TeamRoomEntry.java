/*
 * Holds a serializable team room message (user, room, subject, text, date). Entries sort by date
 * alone, while equality and hashing use only team room and user.
 */
package com.talrania.android.utils.webservice.messages;

import java.io.Serializable;
import java.util.Date;

public class TeamRoomEntry implements Serializable, Comparable{

    private final String teamRoom;
    private final String subject;
    private final String message;
    private final String user;
    private final Date date;

    /**
     * No argument is checked. compareByDate requires date to be non-null on both entries.
     */
    public TeamRoomEntry (String user, String teamRoom, String subject, String message, Date date) {
        this.user = user;
        this.teamRoom = teamRoom;
        this.subject = subject;
        this.message = message;
        this.date = date;
    }

    public int compareByDate(TeamRoomEntry other)  {
        return this.date.compareTo(other.date);
    }

    public String getUser()  {
        return this.user;
    }

    public String getTeamRoom()  {
        return this.teamRoom;
    }

    public String getSubject()  {
        return this.subject;
    }

    @Override
    public int compareTo(Object another) {
        // The cast means comparing with anything other than a TeamRoomEntry throws
        // ClassCastException.
        return compareByDate((TeamRoomEntry)another);
    }

    public String getMessage()  {
        return this.message;
    }

    public Date getDate()  {
        return this.date;
    }

    @Override
    public boolean equals(Object other)  {
        if (this == other) {
            return true;
        }
        // Subject, message and date are ignored, so two posts by the same user in the same room
        // are equal yet can compare non-zero by date.
        return other instanceof TeamRoomEntry &&
                ((TeamRoomEntry)other).teamRoom.equals(this.teamRoom) &&
                ((TeamRoomEntry)other).user.equals(this.user);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null treated as 0. A teamRoom hash of 5 and a
        // user hash of 7 give 31*5+7 = 162.
        return 31 * (this.teamRoom == null ? 0 : this.teamRoom.hashCode()) + (this.user == null ? 0 : this.user.hashCode());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [" + this.user + '/' + this.teamRoom + "] " + this.subject + " - " + this.message + " (" + this.date + ')';
    }
}
