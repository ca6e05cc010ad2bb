/*
 * Displays the roster as a list whose row i always shows element i of entries, with that contact's
 * status icon. addContact appends a row and an entry together, and setStatus swaps a row's icon.
 * refresh sorts the entries with RosterEntry.isAfter and rewrites every row to match. Contacts are
 * looked up by bare JID, ignoring case. saveRoster and loadRoster keep each contact's JID and
 * nickname in the "roster" record store, one record per contact.
 */
package renvalia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class RosterList extends List
{
    private Vector entries = new Vector();
    /**
     * Indexed by the RosterEntry status constants 0 to 4.
     */
    private Image[] icons = new Image[5];
    
    public RosterList()
    {
        super("renvaLia online", List.IMPLICIT);
        for (int i = 0; i < 4; i++)
            icons[i] = null;
        // If one image fails to load, it and the ones after it in this order stay null, and rows
        // with that status show no icon.
        try {
            icons[RosterEntry.ONLINE] = Image.createImage("/icons/online.png");
            icons[RosterEntry.AWAY] = Image.createImage("/icons/away.png");
            icons[RosterEntry.XA] = Image.createImage("/icons/xa.png");
            icons[RosterEntry.DND] = Image.createImage("/icons/dnd.png");
            icons[RosterEntry.OFFLINE] = Image.createImage("/icons/offline.png");
        } catch (IOException ex) { }
    }
    
    public void clear()
    {
        // Rows and entries are cleared together so that row indexes keep matching entry indexes.
        while (size() > 0)
            delete(0);
        entries.removeAllElements();
    }
    
    public void refresh()
    {
        // bubble sort entries by status, then nickname
        boolean stillSorting = true;
        // Passes repeat until one makes no swap. E.g. with [Bob OFFLINE, Ann ONLINE],
        // Bob.isAfter(Ann) is true since 0 < 4, so they swap to [Ann, Bob].
        while (stillSorting)
        {
            stillSorting = false;
            for (int i = 0; i < entries.size()-1; i++)
            {
                RosterEntry entry1 = (RosterEntry)entries.elementAt(i);
                RosterEntry entry2 = (RosterEntry)entries.elementAt(i + 1);
                if (entry1.isAfter(entry2))
                {
                    entries.setElementAt(entry2, i);
                    entries.setElementAt(entry1, i + 1);
                    stillSorting = true;
                }
            }
        }
        if (size() > 0)
            setSelectedIndex(0, true);
        // set needs a row for each entry, which addContact ensures; both label and icon are
        // rewritten because the order may have changed.
        for (int i = 0; i < entries.size(); i++)
        {
            RosterEntry entry = (RosterEntry)entries.elementAt(i);
            set(i, entry.nickname, icons[entry.status]);
        }
    }
    
    public void addContact(String nickname, String jid)
    {
        // The resource is stripped before storing, a contact with no nickname shows its JID, and
        // each contact starts as OFFLINE.
        RosterEntry entry = new RosterEntry(nickname, RosterEntry.stripResource(jid));
        if (entry.nickname == null)
            entry.nickname = entry.jid;
        append(entry.nickname, icons[RosterEntry.OFFLINE]);
        entries.addElement(entry);
    }
    
    public String getNickname(String jid)
    {
        // Returns null for a JID that is not in the roster.
        int index = indexOf(jid);
        if (index != -1)
            return ((RosterEntry)entries.elementAt(index)).nickname;
        else
            return null;
    }
    
    public int indexOf(String jid)
    {
        // Stored JIDs are already bare, so only the query needs its resource stripped;
        // "User@Host/x" matches "user@host".
        jid = RosterEntry.stripResource(jid).toLowerCase();
        for (int i = 0; i < entries.size(); i++)
            if (((RosterEntry)entries.elementAt(i)).jid.toLowerCase().equals(jid))
                return i;
        return -1;
    }
    
    public String getSelectedJid()
    {
        // Expects a selected row, whose index doubles as the entry index.
        return ((RosterEntry)entries.elementAt(getSelectedIndex())).jid;
    }
    
    public void setStatus(String jid, int status)
    {
        // The label is kept and only the icon changes; status must be 0 to 4, since it indexes
        // icons.
        int index = indexOf(jid);
        if (index != -1)
        {
            ((RosterEntry)entries.elementAt(index)).status = status;
            set(index, getString(index), icons[status]);
        }
    }
    
    public void saveRoster()
    {
    	RecordStore rs = null;
    	// The old records go first, so that none past a shorter roster loads again.
    	deleteRoster();
    	try {
    		rs = RecordStore.openRecordStore("roster", true);
    		for (int i = 0; i < entries.size(); i++)
    		{
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	        DataOutputStream dos = new DataOutputStream(baos);
    	        RosterEntry entry = (RosterEntry)entries.elementAt(i);
    	        dos.writeUTF(entry.jid);
    	        // A null nickname is written as "@", which loadRoster turns back into null.
    	        if (entry.nickname != null)
    	        	dos.writeUTF(entry.nickname);
    	        else
    	        	dos.writeUTF("@");
    	        dos.close();
    	        byte[] bytes = baos.toByteArray();
    	        // Record ids start at 1 in a new store, so entry i goes to record i+1.
    	        rs.addRecord(bytes, 0, bytes.length);
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		// rs is still null if opening failed, and this catch absorbs that case too.
    		try {
    			rs.closeRecordStore();
    		} catch (Exception ex) { }
    	}
    }
    
    public boolean loadRoster()
    {
    	boolean loaded = false;
    	RecordStore rs = null;
    	try {
    		// Because the store is created if absent, a first run loads zero contacts and still
    		// returns true.
    		rs = RecordStore.openRecordStore("roster", true);
    		for (int i = 0; i < rs.getNumRecords(); i++)
    		{
    			byte[] bytes = rs.getRecord(i + 1);
    			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
    			String jid = dis.readUTF();
    			String nickname = dis.readUTF();
    			if (nickname.equals("@"))
    				nickname = null;
    			addContact(nickname, jid);
    			dis.close();
    		}
    		// Reached only if every record was read; contacts added before a failing record stay
    		// in the list.
    		loaded = true;
    	} catch (Exception ex) {
    		
    	} finally {
    		try {
    			rs.closeRecordStore();
    		} catch (Exception ex) { }
    	}
    	return loaded;
    }
    
    public void deleteRoster()
    {
    	try {
    		RecordStore.deleteRecordStore("roster");
    	} catch (Exception ex) { }
    }
}
