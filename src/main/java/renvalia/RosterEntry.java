/*
 * Holds one roster contact's nickname, bare JID and presence status, and orders contacts for
 * display. isAfter puts higher status codes first, so ONLINE (4) comes before OFFLINE (0), then
 * orders nicknames by ascending compareTo.
 */
package renvalia;

public class RosterEntry
{
    public static final int OFFLINE = 0;
    public static final int XA = 1;
    public static final int AWAY = 2;
    public static final int DND = 3;
    public static final int ONLINE = 4;
    
    public String nickname;
    public String jid;
    public int status;

    public RosterEntry(String nickname, String jid)
    {
        this.nickname = nickname;
        this.jid = jid;
        status = OFFLINE;
    }

    public boolean isAfter(RosterEntry re)
    {
        if (status != re.status)
            return status < re.status;
        else
            return nickname.compareTo(re.nickname) > 0;
    }
    
    /**
     * Cuts at the first '/', so "a@b/phone" gives "a@b" and a JID without '/' is returned
     * unchanged.
     */
    public static String stripResource(String jid)
    {
        int slashPos = jid.indexOf('/');
        if (slashPos == -1)
            return jid;
        else
            return jid.substring(0, slashPos);
    }
}
