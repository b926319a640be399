/*
 * Stand-in for the SMS billing SDK (not served on Maven Central).
 * What it answers: the settings read from the application descriptor (QQSMS-FeeMode as an int,
 * 0 when absent; QQSMS-ChannelFirst, QQSMS-ChannelSecond, QQSMS-InterChannel, QQSMS-Term and
 * QQSMS-QQ, "" when absent) and the text and port of the SMS to send ({body, QQSMS-Port}).
 * It only builds messages: the paying is done by sending the SMS, and it never answers "paid".
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {

    private final MIDlet midlet;

    public QQSMS(MIDlet midlet) {
        this.midlet = midlet;
    }

    public int getFeeMode() {
        try {
            return Integer.parseInt(setting("QQSMS-FeeMode").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getChannelFirst() {
        return setting("QQSMS-ChannelFirst");
    }

    public String getChannelSecond() {
        return setting("QQSMS-ChannelSecond");
    }

    public String getInterChannel() {
        return setting("QQSMS-InterChannel");
    }

    public String getTerm() {
        return setting("QQSMS-Term");
    }

    public String getQQ() {
        return setting("QQSMS-QQ");
    }

    /** Returns {message body, port} for the given request key. */
    public String[] requestSMS(String key) {
        return new String[] {"QQ" + key, setting("QQSMS-Port")};
    }

    /** Returns {message body, port} for the given fee code and channel. */
    public String[] getDoFeeCode(int feeCode, int channelId) {
        return new String[] {"FEE " + feeCode + " " + channelId, setting("QQSMS-Port")};
    }

    private String setting(String name) {
        String value = midlet.getAppProperty(name);
        return value == null ? "" : value;
    }
}
