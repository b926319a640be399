/*
 * Stand-in for the community/ranking SDK (not served on Maven Central).
 * What it answers:
 * - initTop: on a thread of its own and half a second later, as a reply over the network comes
 *   back (the game sets the screen that takes the reply only after the call), reads the text file
 *   named by the descriptor setting QQForum-RankFile (read as UTF-8 with java.io, as MicroEmulator
 *   runs on Java SE). The pay info becomes {"0", whole file text}, or {"-1", ""} when the setting
 *   is absent or the file can't be read; then listener.notifyInfo(true).
 * - getPayInfo: the last such answer (null before the first one).
 * - initForum: a plain screen saying the community service is not available here; its back
 *   command returns to the screen shown before.
 * - setAgent: only records its values.
 */
package QQForum;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 {

    static int agentServiceCode;
    static int agentChannelId;
    static String agentExtra;

    private final MIDlet midlet;
    private final Display display;
    private final InfoListener listener;
    private volatile String[] payInfo;

    public QQForum_2(MIDlet midlet, Display display, InfoListener listener, int leftSoftKey,
            int rightSoftKey, int width, int height) {
        this.midlet = midlet;
        this.display = display;
        this.listener = listener;
    }

    public static void setAgent(int serviceCode, int channelId, String extra) {
        agentServiceCode = serviceCode;
        agentChannelId = channelId;
        agentExtra = extra;
    }

    public void initTop(int serviceCode, int channelId, InfoListener listener) {
        final InfoListener target = listener != null ? listener : this.listener;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // answer at once
                }
                payInfo = readRanking();
                if (target != null) {
                    target.notifyInfo(true);
                }
            }
        }.start();
    }

    public String[] getPayInfo() {
        return payInfo;
    }

    public void initForum() {
        final Displayable previous = display.getCurrent();
        Form form = new Form("QQ社区");
        form.append("The community service is not available here.");
        form.addCommand(new Command("Back", Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (previous != null) {
                    display.setCurrent(previous);
                }
            }
        });
        display.setCurrent(form);
    }

    private String[] readRanking() {
        String file = midlet.getAppProperty("QQForum-RankFile");
        if (file == null || file.trim().length() == 0) {
            return new String[] {"-1", ""};
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file.trim());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            return new String[] {"0", new String(bytes.toByteArray(), "UTF-8")};
        } catch (IOException e) {
            return new String[] {"-1", ""};
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
