/*
 * Drives AccountForm as a user would, by setting text fields and choice indexes, then saves and
 * reads the stored account back through a new Account. The item positions it asserts show which
 * fields each choice shows or hides.
 */
package renvalia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class AccountFormTest
{
    @Before
    public void phone()
    {
        Phone.start();
    }
    
    /**
     * The place of the item with this label and type, or -1 where the form does not show it.
     */
    static int find(Form form, String label, Class type)
    {
        // Both label and item type must match, since a choice and its text field share labels such
        // as Password and Host.
        for (int i = 0; i < form.size(); i++)
            if (type.isInstance(form.get(i)) && label.equals(form.get(i).getLabel()))
                return i;
        return -1;
    }
    
    static TextField field(Form form, String label)
    {
        // For a hidden field find gives -1 and get fails, so this is called only for shown fields.
        return (TextField)form.get(find(form, label, TextField.class));
    }
    
    /**
     * Selects as a phone does: the index, then the form's listener.
     */
    static void choose(AccountForm form, String label, int index)
    {
        ChoiceGroup group = (ChoiceGroup)form.get(find(form, label, ChoiceGroup.class));
        group.setSelectedIndex(index, true);
        // Setting the index from code raises no item event, so the listener is called by hand.
        form.itemStateChanged(group);
    }
    
    @Test
    public void choicesShowFieldsAndSaveIsReadBack()
    {
        Account account = new Account();
        account.savePassword = true;
        AccountForm form = new AccountForm(account);
        field(form, "JID").setString("alice@example.org");
        field(form, "Password").setString("secret");
        choose(form, "Password", 0);
        assertEquals(-1, find(form, "Password", TextField.class));
        choose(form, "Password", 1);
        // With JID at 0 and the Password choice at 1, the field lands at 2 and keeps the text
        // typed before it was hidden.
        assertEquals(2, find(form, "Password", TextField.class));
        choose(form, "Host", 1);
        assertEquals(4, find(form, "Host", TextField.class));
        assertEquals("example.org", field(form, "Host").getString());
        // An empty Port is saved as the default 5222.
        field(form, "Port").setString("");
        choose(form, "Roster Cache", 1);
        form.save();
        
        Account read = new Account();
        assertEquals("alice@example.org", read.jid);
        assertEquals("secret", read.password);
        assertEquals("example.org", read.host);
        assertEquals(5222, read.port);
        assertEquals("renvaLia", read.resource);
        assertEquals(false, read.cacheRoster);
        choose(form, "Password", 0);
        form.save();
        // With the password no longer saved, the record holds none, so the reread password is the
        // empty default.
        assertEquals(false, new Account().savePassword);
        assertEquals("", new Account().password);
    }
    
    @Test
    public void hostFromJidMeansFromJidAndTheHostFieldTakesItsPlace()
    {
        AccountForm form = new AccountForm(new Account());
        assertEquals(-1, find(form, "Host", TextField.class));
        choose(form, "Host", 1);
        // With no password field the Host field sits one place higher, at 3.
        assertEquals(3, find(form, "Host", TextField.class));
        choose(form, "Host", 0);
        assertEquals(3, find(form, "Port", TextField.class));
        form.save();
        assertEquals(true, new Account().hostFromJid);
    }
}
