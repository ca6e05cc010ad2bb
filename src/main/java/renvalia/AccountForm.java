/*
 * Shows an Account's settings as an editable form and writes them back. The constructor copies
 * each account field into an item. It appends the password field only when the password is saved,
 * and the host field only when the host is manual. While the form is open, itemStateChanged
 * inserts or deletes those two items as their choices change, keeping passwordShown, hostShown and
 * hostIndex matched to the items actually present. save() then copies every item back into the
 * account, hidden ones included, and calls store().
 */
package renvalia;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class AccountForm extends Form implements ItemStateListener
{
    private TextField jidField;
    private ChoiceGroup saveChoice;
    private TextField passwordField;
    private ChoiceGroup hostChoice;
    private TextField hostField;
    private TextField portField;
    private TextField resourceField;
    private ChoiceGroup cacheChoice;
    
    /**
     * True while the item of that name is appended; itemStateChanged checks them so that no item
     * is inserted twice and no other item is deleted in its place.
     */
    private boolean hostShown;
    private boolean passwordShown;
    /**
     * The password field always goes at 2, after the JID and the save choice, since neither of
     * those is ever removed.
     */
    private int passwordIndex = 2;
    /**
     * 4 is the host field's position when the password field is shown: jid, save choice, password,
     * host choice. The constructor moves it up by one when the password field is hidden.
     */
    private int hostIndex = 4;
    
    private Account account;
    
    public AccountForm(Account account)
    {
        super("Account");
        this.account = account;
        jidField = new TextField("JID", this.account.jid, 64, TextField.EMAILADDR);
        append(jidField);
        saveChoice = new ChoiceGroup("Password", Choice.EXCLUSIVE);
        saveChoice.append("Don't save", null);
        saveChoice.append("Save", null);
        // Index 1 is "Save"; save() reads the choice back with the same mapping.
        saveChoice.setSelectedIndex(this.account.savePassword ? 1 : 0, true);
        append(saveChoice);
        passwordField = new TextField("Password", this.account.password, 32, TextField.PASSWORD);
        passwordShown = this.account.savePassword;
        if (passwordShown)
            append(passwordField);
        else
            hostIndex--;
        hostChoice = new ChoiceGroup("Host", Choice.EXCLUSIVE);
        hostChoice.append("From JID", null);
        hostChoice.append("Manual", null);
        // hostFromJid true maps to index 0, "From JID", and only otherwise is hostField shown.
        // save() reads the same mapping.
        hostChoice.setSelectedIndex(this.account.hostFromJid ? 0 : 1, true);
        append(hostChoice);
        hostField = new TextField("Host", this.account.host, 64, TextField.ANY);
        hostShown = !this.account.hostFromJid;
        if (hostShown)
            append(hostField);
        // The port is shown as its decimal text, in a numeric field of at most 8 characters.
        portField = new TextField("Port", String.valueOf(this.account.port), 8, TextField.NUMERIC);
        append(portField);
        resourceField = new TextField("Resource", this.account.resource, 16, TextField.ANY);
        append(resourceField);
        cacheChoice = new ChoiceGroup("Roster Cache", Choice.EXCLUSIVE);
        cacheChoice.append("On", null);
        cacheChoice.append("Off", null);
        // Here index 0 means true, as in the host choice and the reverse of the password choice.
        cacheChoice.setSelectedIndex(this.account.cacheRoster ? 0 : 1, true);
        append(cacheChoice);
        
        setItemStateListener(this);
    }
    
    /**
     * Copies every item back, including a hidden password or host field, which keeps its last
     * text. A port that does not parse, such as an empty field, becomes 5222. store() runs only
     * after all fields are set.
     */
    public void save()
    {
        account.jid = jidField.getString();
        account.savePassword = saveChoice.getSelectedIndex() == 1;
        account.password = passwordField.getString();
        account.hostFromJid = hostChoice.getSelectedIndex() == 0;
        account.host = hostField.getString();
        try {
            account.port = Integer.parseInt(portField.getString());
        } catch (NumberFormatException ex) {
            account.port = 5222;
        }
        account.resource = resourceField.getString();
        account.cacheRoster = cacheChoice.getSelectedIndex() == 0;
        account.store();
    }
    
    /**
     * Reacts only to the host and save choices; picking the mode already in effect does nothing,
     * because of the shown flags.
     */
    public void itemStateChanged(Item item)
    {
        if (item == hostChoice)
        {
            switch (hostChoice.getSelectedIndex())
            {
            case 0:
                if (hostShown)
                {
                    // hostIndex is right here because the save-choice branch below keeps it in
                    // step: with the password shown the host field is item 4, without it item 3.
                    delete(hostIndex);
                    // In both modes the host text is set to the part after the first '@', so
                    // "user@host" gives "host"; a JID with no '@' leaves the text as it was.
                    String jid = jidField.getString();
                    int atPos = jid.indexOf('@');
                    if (atPos >= 0)
                        hostField.setString(jid.substring(atPos + 1));
                    hostShown = false;
                }
                break;
            case 1:
                if (!hostShown)
                {
                    // Inserting at hostIndex puts the field right after the host choice.
                    insert(hostIndex, hostField);
                    String jid = jidField.getString();
                    int atPos = jid.indexOf('@');
                    if (atPos >= 0)
                        hostField.setString(jid.substring(atPos + 1));
                    hostShown = true;
                }
                break;
            }
        }
        else if (item == saveChoice)
        {
            switch (saveChoice.getSelectedIndex())
            {
            case 0:
                if (passwordShown)
                {
                    // Removing item 2 moves the host slot up by one, so hostIndex follows.
                    delete(passwordIndex);
                    passwordShown = false;
                    hostIndex--;
                }
                break;
            case 1:
                if (!passwordShown)
                {
                    insert(passwordIndex, passwordField);
                    passwordShown = true;
                    // Inserting before the host choice pushes the host slot down by one.
                    hostIndex++;
                }
                break;
            }
        }
    }
}
