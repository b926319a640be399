package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import com.nokia.mid.ui.FullCanvas;
import com.qq.sms.QQSMS;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener {
    private static long lastUpdateTime;
    private static boolean initialized = true;
    private static boolean loaded = true;
    private static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean pausedFlagCopy = false;
    private static Random random;
    private static int gameMode;
    private static int frameCount;
    private static int frameCounter;
    static int currentTextIndex;
    static int currentLevel;
    static int levelCount;
    static int levelWidth;
    private static int bossHp;
    private static int musicPosition;
    static int maxLevel;
    static int scoreHpRate;
    static int[] goldRate;
    static byte[][] gameTexts;
    static byte[] packedGameTexts;
    ListCursor controls;
    HelpScreen popUpScreen;
    SoundPlayer soundPlayer;
    boolean[] flags = {false, false, false, false, false, false, false};
    int[] conditions = {3000, 1000, 1000, 1000, 1000, 2000, 1000};
    int flagTimer = 0;
    boolean[] flagTriggered = {false, false, false, false};
    int giftShowFrames = 0;
    int levelCompleteCounter = 0;
    int nextLevel = 0;
    int stateCounter = 0;
    int unlockAnimationCounter = -1;
    boolean[] skillUnlockFlags = {false, false, false, false, false, false, false};
    int fontHeight;
    int fontWidth = font.stringWidth("我");
    int xOffset;
    int yOffset;
    byte canPayValue;
    boolean[] canPay;
    boolean confirmPressed;
    boolean backPressed;
    QQForum_2 forum;
    Hud data;
    Image buffer;
    Graphics bufferGraphics;

    public GameCanvas(GreenBeret owner) {
        this.fontHeight = font.getHeight();
        this.canPayValue = 0;
        this.canPay = new boolean[]{false, false, false, false};
        this.confirmPressed = false;
        this.backPressed = false;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Centres a 240-pixel-wide play area: a 320-wide screen gives 40, and anything narrower
        // than 240 gives 0 rather than a negative offset.
        offsetX = screenWidth >= 240 ? (screenWidth - 240) / 2 : 0;
        offsetY = screenHeight >= 240 ? (screenHeight - 240) / 2 : 0;
        // Same centring as offsetX/offsetY, kept per instance and clamped to 0 below.
        this.xOffset = (screenWidth - 240) / 2;
        this.yOffset = (screenHeight - 240) / 2;
        if (this.xOffset < 0) {
            this.xOffset = 0;
        }

        if (this.yOffset < 0) {
            this.yOffset = 0;
        }

        initialized = true;
        loaded = true;
        random = new Random(lastUpdateTime);
        // Width is rounded up to a multiple of 16 plus one spare 16-pixel column, so 176 gives 192
        // and 180 gives 208. Height is always 224.
        this.buffer = Image.createImage((screenWidth + 16 - 1) / 16 * 16 + 16, 224);
        this.bufferGraphics = this.buffer.getGraphics();
        // Quit when the descriptor does not name the expected vendor.
        if (GreenBeret.midlet.getAppProperty("MIDlet-Vendor") == null || !GreenBeret.midlet.getAppProperty("MIDlet-Vendor").trim().equals("ExampleSoft".trim())) {
            pausedFlagCopy = true;
        }

        if (pausedFlagCopy) {
            GreenBeret.midlet.destroyApp(true);
        }

        this.controls = new ListCursor(owner);
        this.soundPlayer = new SoundPlayer();
        this.popUpScreen = new HelpScreen(owner);

        // Forum setup failures are only logged so the canvas is still built, but data stays null
        // if QQForum_2 or setAgent throws first.
        try {
            this.forum = new QQForum_2(owner, GreenBeret.display, this, -6, -7, screenWidth, screenHeight);
            int servicecode = Integer.parseInt("006");
            int channelid = Integer.parseInt("133");
            QQForum_2.setAgent(servicecode, channelid, "");
            this.data = new Hud();
        } catch (Exception exx) {
            exx.printStackTrace();
        }

    }

    /**
     * graphics must already be assigned, otherwise setClip throws a NullPointerException.
     */
    private static void reset() {
        System.currentTimeMillis();
        gameMode = 102;
        frameCounter = 0;
        currentTextIndex = 0;
        frameCount = 0;
        bossHp = -1;
        musicPosition = -1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // SMS payment screen: shows the item text, sends the SMS and shows the outcome.
    class ListCursor {
        GreenBeret owner;
        QQSMS sms;
        SmsSender sender;
        int feeType;
        String channelId;
        String serviceCode;
        String productId;
        String channelFirst;
        String channelSecond;
        String interChannel;
        String term;
        String qq;
        String qqGameUrl;
        PayItem[] payItems;
        int lastPayIndex;
        String smsContent;
        String smsPort;
        boolean isSending;
        int pageIndex;
        int pageCount;
        int state;
        int result;

        /**
         * qqGameUrl stays null when the descriptor has no QQGameUrl entry. payItems gets one
         * PayItem per productTable row, in the same order.
         */
        ListCursor(GreenBeret owner) {
            this.isSending = false;
            this.owner = owner;
            this.sender = new SmsSender();
            this.sms = new QQSMS(this.owner);

            try {
                if (this.owner.getAppProperty("QQGameUrl") != null) {
                    this.qqGameUrl = this.owner.getAppProperty("QQGameUrl");
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }

            this.feeType = this.sms.getFeeMode();
            this.channelId = "133";
            this.serviceCode = "006";
            this.productId = "Z600";
            this.channelFirst = this.sms.getChannelFirst();
            this.channelSecond = this.sms.getChannelSecond();
            this.interChannel = this.sms.getInterChannel();
            this.term = this.sms.getTerm();
            this.qq = this.sms.getQQ();
            String[][] product = GameCanvas.this.productTable;
            this.payItems = new PayItem[product.length];

            for (int pos = 0; pos < this.payItems.length; ++pos) {
                this.payItems[pos] = new PayItem(product[pos]);
            }

        }

        /**
         * State 0 is the confirm page, 1 is waiting for the send and 2 is the outcome. The return
         * value is 0 while running, 1 after a confirmed success, and 2 after a failure or a back
         * press.
         */
        public final int tick() {
            switch (this.state) {
                case 0:
                    this.updateConfirm();
                    break;
                case 1:
                    this.updateSending();
                    break;
                case 2:
                    this.updateResult();
            }

            return this.result;
        }

        public final void paint() {
            String info;
            switch (this.state) {
                case 0:
                    currentGraphics().setColor(0, 0, 0);
                    currentGraphics().fillRect(0, 0, screenWidth, screenHeight);
                    // Item 6 with one SMS already sent tells the user so.
                    if (this.lastPayIndex == 6 && canPayValue == 1) {
                        info = this.payItems[this.lastPayIndex].description + "已发送1条。";
                    } else {
                        info = this.payItems[this.lastPayIndex].description;
                    }

                    this.drawTextBox(info, 20, 20, 200, 190, 1);
                    currentGraphics().setColor(255, 255, 255);
                    // The confirm soft key and the send are enabled only once the last page of the
                    // text has been drawn.
                    if (this.pageIndex == this.pageCount - 1 && !this.isSending) {
                        this.isSending = true;
                    }

                    return;
                case 1:
                    currentGraphics().setColor(0, 0, 0);
                    currentGraphics().fillRect(0, 0, screenWidth, screenHeight);
                    currentGraphics().setColor(0, 0, 255);
                    currentGraphics().drawString("请稍候...", (screenWidth - currentFont().stringWidth("请稍候...")) / 2 + 1, (screenHeight + fontHeight) / 2 + 1, 36);
                    currentGraphics().setColor(255, 255, 255);
                    currentGraphics().drawString("请稍候...", (screenWidth - currentFont().stringWidth("请稍候...")) / 2, (screenHeight + fontHeight) / 2, 36);
                    break;
                case 2:
                    String payResult = this.sender.status == 1 ? "发送成功" : "发送失败";
                    currentGraphics().setColor(0, 0, 0);
                    currentGraphics().fillRect(0, 0, screenWidth, screenHeight);
                    currentGraphics().setColor(0, 0, 255);
                    currentGraphics().drawString(payResult, (screenWidth - currentFont().stringWidth(payResult)) / 2 + 1, (screenHeight + fontHeight) / 2 + 1, 36);
                    currentGraphics().setColor(255, 255, 255);
                    currentGraphics().drawString(payResult, (screenWidth - currentFont().stringWidth(payResult)) / 2, (screenHeight + fontHeight) / 2, 36);
            }

        }

        public final void paintSoftKeys() {
            currentGraphics().setColor(255, 255, 255);
            if (this.state == 0) {
                if (this.isSending) {
                    drawSoftKeys("确定", "返回");
                } else {
                    drawSoftKeys(" ", "返回");
                }
            } else if (this.state == 2) {
                drawSoftKeys("确定", " ");
            }

        }

        /**
         * With fee mode 0, index 0 is redirected to item 6, so later checks see 6, never 0.
         * reply[0] is the message body or prefix and reply[1] is the port.
         */
        public final void startPayment(int index) {
            this.lastPayIndex = index;
            String[] reply = null;
            if (this.feeType == 0) {
                if (index == 0) {
                    this.lastPayIndex = 6;
                }
                reply = this.sms.requestSMS(this.payItems[this.lastPayIndex].requestKey);
            } else if (this.feeType == 1) {
                reply = this.sms.getDoFeeCode(Integer.parseInt(this.payItems[this.lastPayIndex].feeCode), Integer.parseInt(this.channelId));
            }

            this.smsPort = reply[1];
            if (this.feeType == 0) {
                // The fields are space-separated, and column 4 of the product row is appended
                // after the item's product code.
                this.smsContent = reply[0] + " " + this.channelId + " " + this.serviceCode + " " + this.productId + " " + this.channelFirst + " " + this.channelSecond + " " + this.interChannel + " " + this.term + " " + this.qq + " " + this.payItems[this.lastPayIndex].productCode + " " + GameCanvas.this.productTable[this.lastPayIndex][4] + " " + this.productId;
            } else if (this.feeType == 1) {
                this.smsContent = reply[0];
            }

            // Every payment starts on page 0 of the confirm screen with send disabled and no
            // status.
            this.sender.status = 0;
            this.pageIndex = 0;
            this.state = 0;
            this.result = 0;
            this.isSending = false;
        }

        private void updateConfirm() {
            // confirmPressed is cleared on both branches, so a press made while a send is busy is
            // dropped, not queued.
            if (this.isSending && confirmPressed && !SmsSender.busy) {
                confirmPressed = false;
                int count;
                if (this.lastPayIndex == 6 && canPayValue != 2) {
                    // For item 6 only the SMS not yet sent are sent: smsCount 2 with canPayValue 1
                    // sends 1. When canPayValue is 2, the full count is sent.
                    count = this.payItems[this.lastPayIndex].smsCount - canPayValue;
                } else {
                    count = this.payItems[this.lastPayIndex].smsCount;
                }
                this.sender.send(this.smsContent, count, this.smsPort);
                this.state++;
            } else {
                confirmPressed = false;
            }

            // Back is honoured in the confirm state even after a send has started. tick() then
            // returns 2.
            if (backPressed) {
                backPressed = false;
                this.result = 2;
            }
        }

        // Draws the text one page at a time inside a framed box, with arrows for more pages.
        private void drawTextBox(String text, int x, int y, int width, int height, int sf) {
            // perPageCount is characters per line and xCharLen is lines per page. Every character
            // is assumed to be as wide as one CJK glyph. For example, width 200 with fontWidth 16
            // gives 12 per line, and height 190 with sf 1 and fontHeight 18 gives 10 lines. A
            // 130-character text then takes 11 lines, which is 2 pages.
            int textLen = text.length();
            int perPageCount = width / fontWidth;
            int xCharLen = height / (sf + fontHeight);
            int allLine = textLen / perPageCount;
            if (textLen % perPageCount > 0) {
                ++allLine;
            }

            this.pageCount = allLine / xCharLen;
            if (allLine % xCharLen > 0) {
                ++this.pageCount;
            }

            for (int i = 0; i < xCharLen; ++i) {
                // Lines before the text's last line are cut at full width. The last line takes the
                // rest up to textLen and ends the loop.
                if (xCharLen * this.pageIndex + i < allLine - 1) {
                    currentGraphics().setColor(0, 0, 255);
                    currentGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, (xCharLen * this.pageIndex + i + 1) * perPageCount), getOriginX() + (x + 1), getOriginY() + (y + (i + 1) * (fontHeight + sf) + 1), 36);
                    currentGraphics().setColor(255, 255, 255);
                    currentGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, (xCharLen * this.pageIndex + i + 1) * perPageCount), getOriginX() + x, getOriginY() + (y + (i + 1) * (fontHeight + sf)), 36);
                } else {
                    currentGraphics().setColor(0, 0, 255);
                    currentGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, textLen), getOriginX() + (x + 1), getOriginY() + (y + (i + 1) * (fontHeight + sf) + 1), 36);
                    currentGraphics().setColor(255, 255, 255);
                    currentGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, textLen), getOriginX() + x, getOriginY() + (y + (i + 1) * (fontHeight + sf)), 36);
                    break;
                }
            }

            // An up arrow above the box marks earlier pages.
            if (this.pageIndex > 0) {
                int x1 = x + (width - 9) / 2;
                int y1 = y - 9 - 7;
                currentGraphics().setColor(25, 56, 230);
                currentGraphics().drawLine(getOriginX() + x1 + 4, getOriginY() + y1, getOriginX() + x1 + 4, getOriginY() + y1);
                currentGraphics().fillRect(getOriginX() + x1 + 3, getOriginY() + y1 + 1, 3, 2);
                currentGraphics().setColor(32, 73, 241);
                currentGraphics().fillRect(getOriginX() + x1 + 2, getOriginY() + y1 + 3, 5, 2);
                currentGraphics().setColor(50, 105, 242);
                currentGraphics().fillRect(getOriginX() + x1 + 1, getOriginY() + y1 + 5, 7, 2);
                currentGraphics().setColor(76, 144, 241);
                currentGraphics().fillRect(getOriginX() + x1, getOriginY() + y1 + 7, 9, 2);
            }

            // A down arrow below the box marks further pages.
            if (this.pageIndex < this.pageCount - 1) {
                int x1 = x + (width - 9) / 2;
                int y1 = y + height + 4;
                currentGraphics().setColor(76, 144, 241);
                currentGraphics().fillRect(getOriginX() + x1, getOriginY() + y1, 9, 2);
                currentGraphics().setColor(50, 105, 242);
                currentGraphics().fillRect(getOriginX() + x1 + 1, getOriginY() + y1 + 2, 7, 2);
                currentGraphics().setColor(32, 73, 241);
                currentGraphics().fillRect(getOriginX() + x1 + 2, getOriginY() + y1 + 4, 5, 2);
                currentGraphics().setColor(25, 56, 230);
                currentGraphics().fillRect(getOriginX() + x1 + 3, getOriginY() + y1 + 6, 3, 2);
                currentGraphics().drawLine(getOriginX() + x1 + 4, getOriginY() + y1 + 8, getOriginX() + x1 + 4, getOriginY() + y1 + 8);
            }

            // The three nested rectangles form a frame 4 pixels outside the text area.
            int boxX = x - 4;
            int boxY = y - 4;
            int boxW = width + 4;
            int boxH = height + 4;
            currentGraphics().setColor(50, 105, 242);
            currentGraphics().drawRect(getOriginX() + boxX - 1, getOriginY() + boxY - 1, boxW + 2, boxH + 2);
            currentGraphics().setColor(25, 56, 230);
            currentGraphics().drawRect(getOriginX() + boxX, getOriginY() + boxY, boxW, boxH);
            currentGraphics().setColor(50, 105, 242);
            currentGraphics().drawRect(getOriginX() + boxX + 1, getOriginY() + boxY + 1, boxW - 2, boxH - 2);
        }

        /**
         * Nothing changes until the sender reports a status. Purchase effects are applied only if
         * the sender is no longer busy on the tick the state advances, because state 2 never
         * returns here.
         */
        private void updateSending() {
            if (this.sender.status != 0) {
                this.state++;
                if (!SmsSender.busy) {
                    if (this.lastPayIndex != 0) {
                        // Items 2 to 5 map to canPay[0..3] on success. Items 2 to 4 also save
                        // settings, and item 5 does not. Item 1 returns without any effect here.
                        if (this.lastPayIndex >= 2 && this.lastPayIndex <= 5) {
                            if (this.sender.status == 1) {
                                canPay[this.lastPayIndex - 2] = true;
                                // canPay[0] takes precedence, so when both are set only
                                // setSettingFlag runs.
                                if (canPay[0]) {
                                    setSettingFlag(true);
                                } else if (canPay[2]) {
                                    setSettingValue(9);
                                }

                                if (this.lastPayIndex != 5) {
                                    saveSettings();
                                    return;
                                }
                            }
                            return;
                        }
                        if (this.lastPayIndex != 6) {
                            return;
                        }
                    }
                    // Items 0 and 6 record how many SMS went out: pendingCount 0 gives 2 and
                    // pendingCount 1 gives 1.
                    canPayValue = (byte) (2 - this.sender.pendingCount);
                    afterPayment();
                }
            }
        }

        /**
         * The result stays 0 until confirm is pressed, and it is 1 only when the sender reported
         * status 1.
         */
        private void updateResult() {
            if (confirmPressed) {
                confirmPressed = false;
                if (this.sender.status == 1) {
                    this.result = 1;
                } else {
                    this.result = 2;
                }
            }

        }

        /**
         * A failed platform request is only logged, and the paused flag is set either way.
         */
        public final void openUrl() {
            try {
                this.owner.platformRequest(this.qqGameUrl);
            } catch (Exception e) {
                System.out.println("qq_URL: " + this.qqGameUrl + e.toString());
            }

            setPausedFlagCopy(true);
        }
    }

    // Ranking screen shown through the QQ forum.
    class Hud {
        int state;
        int returnMode;
        long startTime;
        long timeout;
        Image background;
        ForumPage page;
        String[] content;

        Hud() {
            this.timeout = 10000L;
            this.state = 0;
        }

        /**
         * The timeout here is 15 seconds, not the 10 seconds set by the constructor. startTime is
         * set even when initTop throws, so the screen still falls through to the failed state on
         * timeout.
         */
        public final void start(int mode) {
            this.returnMode = mode;
            this.state = 0;
            this.timeout = 15000L;

            try {
                this.content = null;
                int serviceId = Integer.parseInt("006");
                int channelId = Integer.parseInt("133");
                GameCanvas.this.forum.initTop(serviceId, channelId, GreenBeret.canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.startTime = System.currentTimeMillis();
        }

        private void release() {
            this.background = null;
            if (this.page != null) {
                this.page.unload();
                this.page = null;
            }

            System.gc();
        }

        public final void paint() {
            if (this.background != null) {
                currentGraphics().drawImage(this.background, getOriginX() + 0, getOriginY() + 0, 20);
            }

            currentGraphics().setColor(0, 0, 0);
            currentGraphics().fillRect(getOriginX() + 0, getOriginY() + 0, screenWidth, screenHeight);
            switch (this.state) {
                case 0:
                    this.paintConnecting();
                    return;
                case 1:
                    this.paintRanking();
                    return;
                case 2:
                    this.paintFailed();
                    break;
                default:
                    break;
            }

        }

        /**
         * A reply whose first field is "0" switches to the ranking page built from the second
         * field. The timeout check runs afterwards, so a reply arriving after the timeout still
         * ends in the failed state.
         */
        private void paintConnecting() {
            currentGraphics().setColor(255, 255, 255);
            currentGraphics().drawString("连接中...", getOriginX() + (240 - currentFont().stringWidth("连接中...")) / 2, getOriginY() + 120, 36);
            if (this.content != null) {
                if (this.content[0].equals("0")) {
                    this.state = 1;
                    this.page = new ForumPage(this.content[1]);
                } else if (!this.content[0].equals("-1") && this.content[0].equals("")) {
                    this.state = 2;
                }
            }

            if (System.currentTimeMillis() - this.startTime > this.timeout) {
                this.state = 2;
            }
        }

        /**
         * Confirm hands over to the forum. Back releases the page and returns to the mode passed
         * to start.
         */
        private void paintRanking() {
            this.page.paint();
            if (confirmPressed) {
                backPressed = false;
                confirmPressed = false;
                setRankingActive(false);

                try {
                    GameCanvas.this.forum.initForum();
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }

            if (backPressed) {
                backPressed = false;
                this.release();
                setGameMode(this.returnMode);
            }

            currentGraphics().setColor(255, 255, 255);
            // The title is centred assuming three glyphs of fontWidth on a 240-wide area. Minus
            // binds tighter than the shift, so fontWidth 16 gives (240 - 48) / 2 = 96.
            currentGraphics().drawString("排行榜", 240 - fontWidth * 3 >> 1, fontHeight, 36);
        }

        private void paintFailed() {
            if (confirmPressed) {
                backPressed = false;
                confirmPressed = false;
                setRankingActive(false);

                try {
                    GameCanvas.this.forum.initForum();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (backPressed) {
                backPressed = false;
                this.release();
                setGameMode(this.returnMode);
            }

            currentGraphics().setColor(255, 255, 255);
            currentGraphics().drawString("请返回重新连接", (240 - currentFont().stringWidth("请返回重新连接")) / 2, 120, 36);
            currentGraphics().drawString("排行榜", 240 - fontWidth * 3 >> 1, fontHeight, 36);
        }

        /**
         * No soft keys are shown while still connecting.
         */
        public final void paintSoftKeys() {
            if (this.state != 0) {
                currentGraphics().setColor(255, 255, 255);
                drawSoftKeys("QQ联网社区", "返回");
            }

        }
    }
}
