/*
 * Starts the MIDlet over a roster cached beforehand and drives its commands directly, using
 * shown() to wait for each screen change.
 */
package renvalia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class RenvaliaTest
{
    /**
     * Display.setCurrent takes effect on MicroEmulator's event thread: waits until it has.
     */
    static Displayable shown(Display display, Class type) throws InterruptedException
    {
        // Polls up to 100 times at 20 ms, about two seconds, then returns whatever is current, so
        // a wrong screen fails at the caller's cast or assert.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
            Thread.sleep(20);
        return display.getCurrent();
    }
    
    @Test
    public void startShowsTheCachedRosterAndSaveWithCacheOffDeletesIt() throws Exception
    {
        Phone.start();
        RosterList saved = new RosterList();
        // Phone.start() clears only the account store, so a roster cached by another test is
        // deleted first.
        saved.deleteRoster();
        saved.addContact("Ann", "ann@host");
        saved.saveRoster();
        
        Renvalia midlet = new Renvalia();
        midlet.startApp();
        Display display = Display.getDisplay(midlet);
        RosterList roster = (RosterList)shown(display, RosterList.class);
        assertEquals("renvaLia online", roster.getTitle());
        assertEquals("Ann", roster.getNickname("ann@host"));
        
        midlet.commandAction(midlet.accountCommand, roster);
        AccountForm form = (AccountForm)shown(display, AccountForm.class);
        AccountFormTest.choose(form, "Roster Cache", 1);
        midlet.commandAction(midlet.saveCommand, form);
        assertEquals(roster, shown(display, RosterList.class));
        RosterList loaded = new RosterList();
        loaded.loadRoster();
        // Save with the cache off deleted it, so loading finds no entries.
        assertEquals(0, loaded.size());
    }
}
