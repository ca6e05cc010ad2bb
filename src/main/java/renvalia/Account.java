/*
 * Keeps the account settings in one record of the record store "account". The constructor reads
 * that record, when there is one, into the public fields, and store() writes them back. The record
 * holds values one after another with no names, so both methods must keep the same field order.
 * The password is in the record only when savePassword is true.
 */
package renvalia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The account that AccountForm edits, kept as one record in the record store "account". Where
 * none is stored, each field keeps the form's first choice.
 */
public class Account
{
    public String jid = "";
    public boolean savePassword = false;
    public String password = "";
    public boolean hostFromJid = true;
    public String host = "";
    public int port = 5222;
    public String resource = "renvaLia";
    public boolean cacheRoster = true;
    
    public Account()
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("account", true);
            // An empty store, as just created, leaves all fields at their defaults; a failure
            // partway through reading keeps the values read before it and the defaults after it.
            if (rs.getNumRecords() > 0)
            {
                // Record ids start at 1, so the one record that store() adds is record 1.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                jid = dis.readUTF();
                // With savePassword false no password was written, so password keeps its default
                // and the next value read is hostFromJid.
                savePassword = dis.readBoolean();
                if (savePassword)
                    password = dis.readUTF();
                hostFromJid = dis.readBoolean();
                host = dis.readUTF();
                port = dis.readInt();
                resource = dis.readUTF();
                cacheRoster = dis.readBoolean();
                dis.close();
            }
        } catch (Exception ex) {
            
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) { }
        }
    }
    
    public void store()
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("account", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(jid);
            dos.writeBoolean(savePassword);
            // The password is written only when it is to be saved.
            if (savePassword)
                dos.writeUTF(password);
            dos.writeBoolean(hostFromJid);
            dos.writeUTF(host);
            dos.writeInt(port);
            dos.writeUTF(resource);
            dos.writeBoolean(cacheRoster);
            dos.close();
            byte[] bytes = baos.toByteArray();
            // Overwriting record 1 in place keeps a single account record however often the
            // account is saved.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, bytes, 0, bytes.length);
            else
                rs.addRecord(bytes, 0, bytes.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) { }
        }
    }
}
