/*
 * Moves between the app's screens: startApp builds the roster list, filled from the cache when the
 * account allows, and commandAction switches between it, the account form and a password box. One
 * Account is loaded at start and shared by every screen and session, so what the form saves is
 * what the next Connect uses. Each connect hands that account and a password to a new Session on
 * its own thread, which then updates the roster list and the display from there.
 */
package renvalia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the roster, goes online with a Session, opens the account form, and ends on
 * Exit. Choosing a contact does nothing, as there is no chat.
 */
public class Renvalia extends MIDlet implements CommandListener
{
    /**
     * These commands have package access, which lets RenvaliaTest pass them straight to
     * commandAction.
     */
    Command connectCommand = new Command("Connect", Command.SCREEN, 1);
    Command accountCommand = new Command("Account", Command.SCREEN, 2);
    Command exitCommand = new Command("Exit", Command.EXIT, 3);
    /**
     * Save and Back go on the account form, OK and Back on the password box; Back from either one
     * returns to the roster.
     */
    Command saveCommand = new Command("Save", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 2);
    Command okCommand = new Command("OK", Command.OK, 1);
    
    private Display display;
    private Account account;
    private RosterList rosterList;
    private AccountForm accountForm;
    private TextBox passwordBox;
    
    protected void startApp()
    {
        // A later start, after pauseApp(), shows the current screen again.
        if (display != null)
        {
            display.setCurrent(display.getCurrent());
            return;
        }
        display = Display.getDisplay(this);
        account = new Account();
        rosterList = new RosterList();
        // The contacts of last time show at once, offline.
        if (account.cacheRoster)
        {
            rosterList.loadRoster();
            rosterList.refresh();
        }
        rosterList.addCommand(connectCommand);
        rosterList.addCommand(accountCommand);
        rosterList.addCommand(exitCommand);
        rosterList.setCommandListener(this);
        display.setCurrent(rosterList);
    }
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp(boolean unconditional)
    {
    }
    
    public void commandAction(Command c, Displayable d)
    {
        if (c == accountCommand)
        {
            // A new form is built each time, so it starts from the account as it now stands.
            accountForm = new AccountForm(account);
            accountForm.addCommand(saveCommand);
            accountForm.addCommand(backCommand);
            accountForm.setCommandListener(this);
            display.setCurrent(accountForm);
        }
        else if (c == saveCommand)
        {
            // save() brings the form's values into the shared account before cacheRoster is read
            // on the next line, so turning the cache off deletes the cached roster at once.
            accountForm.save();
            if (!account.cacheRoster)
                rosterList.deleteRoster();
            display.setCurrent(rosterList);
        }
        else if (c == backCommand)
            display.setCurrent(rosterList);
        else if (c == connectCommand && !account.savePassword)
        {
            // A password that is not saved is asked for first.
            passwordBox = new TextBox("Password", "", 32, TextField.PASSWORD);
            passwordBox.addCommand(okCommand);
            passwordBox.addCommand(backCommand);
            passwordBox.setCommandListener(this);
            display.setCurrent(passwordBox);
        }
        else if (c == connectCommand || c == okCommand)
        {
            // Connect reaches this branch only with a saved password, because the branch above
            // takes it otherwise; OK brings the password typed in the box.
            String password = c == okCommand ? passwordBox.getString() : account.password;
            display.setCurrent(rosterList);
            // The session runs off the UI thread because it opens a socket and loops until the
            // connection ends.
            new Thread(new Session(account, password, rosterList, display)).start();
        }
        else if (c == exitCommand)
            notifyDestroyed();
    }
}
