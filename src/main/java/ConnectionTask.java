/*
 * Builds a form whose fields depend on the share record's flags, then copies what was typed into
 * AppController's shared fields and settings. A field stays null when its flag is off, so
 * commandAction reads back only the fields that were created. On OK the form is popped before the
 * worker restarts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form that asks for what a share record lacks: login and password, e-mail addresses or the strip
 * title. OK stores the input and starts the record's worker again, which checks it once more; back
 * just closes the form. A record marked formOnly is only this form and starts nothing.
 */
public class ConnectionTask extends Form implements Presentable, CommandListener {
    public String error = null;
    private ContactRecord rec;
    private TextField user, password, senderEmail, receiverEmail, title;

    public ConnectionTask(ContactRecord rec) {
        super(rec.text);
        this.rec = rec;
        // Any one of formOnly, needsLogin or checkFriendStatus creates both login fields together,
        // so commandAction checks only user before reading password too.
        if (rec.formOnly || rec.needsLogin || rec.checkFriendStatus) {
            user = field("Login", AppController.phoneNumber, TextField.ANY);
            password = field("Password", AppController.password, TextField.PASSWORD);
        }
        if (rec.sendSenderEmail)
            senderEmail = field("E-mail", AppController.getStringSetting("sender_email"), TextField.EMAILADDR);
        if (rec.sendReceiverEmail)
            receiverEmail = field("To", AppController.receiverEmail, TextField.EMAILADDR);
        if (rec.sendStripTitle)
            title = field("Title", AppController.stripTitle, TextField.ANY);
        addCommand(AppController.cmdOk);
        addCommand(AppController.backMenu);
        setCommandListener(this);
    }

    private TextField field(String label, String value, int constraints) {
        // Each field holds at most 64 chars; a stored value longer than that makes the TextField
        // constructor throw IllegalArgumentException.
        TextField f = new TextField(label, value, 64, constraints);
        append(f);
        return f;
    }

    public Displayable getDisplayable() {
        return this;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == AppController.cmdOk) {
            if (user != null) {
                AppController.phoneNumber = user.getString();
                AppController.password = password.getString();
                AppController.saveSetting("phonenumber", AppController.phoneNumber);
                AppController.saveSetting("password", AppController.password);
            }
            if (senderEmail != null) {
                AppController.senderEmail = senderEmail.getString();
                AppController.saveSetting("sender_email", AppController.senderEmail);
            }
            // The receiver address and the title stay only in memory, while the login and the
            // sender e-mail are also written as settings.
            if (receiverEmail != null) AppController.receiverEmail = receiverEmail.getString();
            if (title != null) AppController.stripTitle = title.getString();
            AppController.popScreen();
            if (!rec.formOnly) rec.startWorker();
        } else {
            AppController.popScreen();
        }
    }
}
