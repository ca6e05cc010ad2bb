/*
 * Checks RosterList's order, its lookup by jid and its record-store cache, each on lists filled
 * directly with addContact.
 */
package renvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RosterListTest
{
    @Before
    public void phone()
    {
        Phone.start();
    }
    
    @Test
    public void refreshSortsByStatusThenNickname()
    {
        new RosterList().refresh();
        RosterList roster = new RosterList();
        String[] names = { "dora", "bob", "ann", "carl", "eve", "fay" };
        for (int i = 0; i < names.length; i++)
            roster.addContact(names[i], names[i] + "@host");
        // Lookup ignores case and the resource, so these reach dora@host and carl@host.
        roster.setStatus("DORA@Host/phone", RosterEntry.DND);
        roster.setStatus("carl@HOST/home", RosterEntry.ONLINE);
        roster.setStatus("eve@host", RosterEntry.AWAY);
        roster.setStatus("fay@host/x", RosterEntry.XA);
        roster.refresh();
        // Online first, then DND, away and XA; ann and bob, with no status set, follow sorted by
        // nickname.
        String[] sorted = { "carl", "dora", "eve", "fay", "ann", "bob" };
        for (int i = 0; i < sorted.length; i++)
            assertEquals(sorted[i], roster.getString(i));
        assertNotSame(roster.getImage(0), roster.getImage(4));
        // Entries with the same status share one image object.
        assertSame(roster.getImage(4), roster.getImage(5));
    }
    
    @Test
    public void contactsAreFoundByJid()
    {
        RosterList roster = new RosterList();
        roster.addContact("Ann", "ann@host/home");
        roster.addContact("Bob", "Bob@Host");
        assertEquals("Bob", roster.getNickname("bob@host/phone"));
        // A stored resource is ignored as well: "ann@host/home" is found by "ANN@host".
        assertEquals(0, roster.indexOf("ANN@host"));
        assertEquals(-1, roster.indexOf("carl@host"));
        assertNull(roster.getNickname("carl@host"));
        roster.setSelectedIndex(1, true);
        // The selected jid comes back as it was added, case kept.
        assertEquals("Bob@Host", roster.getSelectedJid());
    }
    
    @Test
    public void cacheKeepsTheRosterUntilDeleted()
    {
        RosterList roster = new RosterList();
        // The cache outlives each test because Phone.start() does not clear it, so it is emptied
        // first.
        roster.deleteRoster();
        roster.addContact("Ann", "ann@host");
        roster.addContact("Bob", "bob@host");
        roster.saveRoster();
        RosterList loaded = new RosterList();
        // loadRoster returns true when a cache was found.
        assertTrue(loaded.loadRoster());
        assertEquals(2, loaded.size());
        assertEquals("Bob", loaded.getNickname("bob@host"));
        roster.deleteRoster();
        RosterList empty = new RosterList();
        empty.loadRoster();
        assertEquals(0, empty.size());
    }
}
