import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Pvoiceclock extends MIDlet implements CommandListener, PlayerListener, ItemStateListener {
    /**
     * Khai báo các đối tượng
     */
    private List mainMenu;
    private Form chimeForm, alarmForm, aboutForm;
    private Display display;
    
    /**
     * Thread quản lý đồng hồ
     */
    private Thread clockThread;
    private boolean running = true;
    
    /**
     * Các biến cờ hiệu
     */
    private boolean nightChime, chimeEnabled, alarmOn = false;
    
    /**
     * Khai báo các đối tượng cần thiết để lấy thời gian
     */
    private Date now;
    private Calendar calendar;
    
    /**
     * Khai báo các đối tượng cần thiết để đọc mp3
     */
    private Vector speechParts = new Vector();
    private Player player;
    
    /**
     * Khai báo các thành phần trong giao diện
     */
    private Command offCommand;
    private Command backCommand;
    private TextField minutesField,messageField;
    private ChoiceGroup nightChoice;
    private DateField alarmTime;
    
    /**
     * Các biến lưu giá trị 
     */
    private int speechIndex, intervalMinutes, hour, minute, second = 0;
    private long alarmHour, alarmMinute = 0;
    private Image icon=null;
    
    /**
     * Khởi động chương trình
     */
    public void startApp() {
        if (display == null) display = Display.getDisplay(this);
        //Nạp ảnh biểu tượng cho chương trình
        try { icon = Image.createImage("/icon.png"); }catch (Exception e){}
        //Hiện menu điều khiển chính
        display.setCurrent(createMainMenu());        
        //Chạy Thread quản lý đồng hồ
        // startApp runs again when the application resumes, so a clock thread that still runs is kept.
        if (clockThread == null || !clockThread.isAlive()) {
            clockThread = new ClockThread();
            clockThread.start();
        }
        //Chạy lại player âm thanh
        try {
            // Only a player left in PREFETCHED state is restarted. Any other player is closed.
            if ((player != null) && (player.getState() == Player.PREFETCHED)) player.start(); else closePlayer();
        } catch (MediaException e) { player.close(); clearPlayer(); }
    }

    public void pauseApp() { }
    
    /**
     * Thoát khỏi chương trình
     * @param unconditional 
     */
    public void destroyApp(boolean unconditional) {
        running = false;
        try { closePlayer();    
        }catch (MediaException e) { }
        notifyDestroyed();
    }

    /**
     * Tạo Menu điều khiển chính
     * @return
     */
    private Screen createMainMenu() {
        //Khởi tạo Menu điều khiển chính
        mainMenu = new List("PVoiceClock", List.IMPLICIT);
        mainMenu.append("Doc gio",icon);
        mainMenu.append("Bao gio theo chu ky",icon);
        mainMenu.append("Bao thuc",icon);
        mainMenu.append("Thu nho",icon);
        mainMenu.append("Gioi thieu" ,icon);
        mainMenu.append("Thoat" ,icon);
        mainMenu.setCommandListener(this);
        return mainMenu;
    }
    
    /**
     * Tạo menu điều khiển chuông
     * @return
     */
    private Screen createChimeForm() {
        //Khởi tạo menu điều khiển bao giờ theo chu kỳ
        chimeForm = new Form("Bao gio theo Chu ky");
        if (chimeEnabled) chimeForm.append("Trang thai: Bat"); else chimeForm.append("Trang thai: Tat");
        //Cho phép người sử dụng nhập số phút
        minutesField = new TextField("Bao nhieu phut bao gio 1 lan",null,2,TextField.NUMERIC);
        chimeForm.append(minutesField);
        // The saved interval is shown only while chiming is on. Otherwise the field starts empty.
        if (chimeEnabled) minutesField.setString(""+intervalMinutes);
        //Khởi tạo các lệnh Quay lai và Tat
        backCommand = new Command("Quay lai", Command.BACK, 0);
        offCommand = new Command("Tat", Command.OK, 2);
        chimeForm.addCommand(backCommand);
        chimeForm.addCommand(offCommand);
        //Cho phép người sử dụng lựa chọn có bao giờ ban đêm hay không
        nightChoice = new ChoiceGroup("Co bao gio ban dem ?", ChoiceGroup.EXCLUSIVE);
        nightChoice.append("Co", null);
        nightChoice.append("Ko", null);
        // Index 0 ("Co") is selected when nightChime is true.
        nightChoice.setSelectedIndex(nightChime?0:1, true);
        chimeForm.append(nightChoice);
        chimeForm.setCommandListener(this);
        chimeForm.setItemStateListener(this);
        return chimeForm;
    }

    /**
     * Tạo menu điều khiển báo thức
     * @return
     */
    private Screen createAlarmForm() {
        // The alarm form is built once and reused, so the time and message persist between visits.
        if (alarmForm == null) {
            //Khởi tạo menu điều khiển báo thức
            alarmForm = new Form("Alarm: Tat");
            //Chọn thời gian cho báo thức
            alarmTime = new DateField("Dat thoi gian bao thuc", DateField.TIME);
            // The field is preset to now, so getDate is not null when the user confirms without
            // editing.
            alarmTime.setDate(new Date());
            alarmForm.append(alarmTime);
            //Tạo thêm một dòng nhập tin nhắn cho chương trình
            messageField = new TextField("Loi nhan :", null, 150, TextField.ANY);
            alarmForm.append(messageField);
            //Khởi tạo các command Dong y và Tat
            backCommand = new Command("Dong y", Command.BACK, 0);
            offCommand = new Command("Tat", Command.OK, 2);
            alarmForm.addCommand(backCommand);
            alarmForm.addCommand(offCommand);
            alarmForm.setCommandListener(this);
        }
        return alarmForm;
    }

    /**
     * Tạo form Giới thiệu
     * @return
     */
    private Screen createAboutForm() {
        //Thông tin về chương trình
        aboutForm = new Form("PVoiceClock");
        aboutForm.append("PVoiceClock Beta 2 (c) 2007"+
                         "\nBan quyen thuoc ve SAMPLESOFT"+
                         "\nwww.samplesoft.example"+
                         "\nTac gia: Tran Van An"+
                         "\nTel: 0900000000"+
                         "\nYM: sampledev"+
                         "\n============"+
                         "\nChuong trinh doc gio bang tieng noi cho phep chay ngam trong he thong."+
                         " Luu y khi su dung:"+
                         "\n- Khong de che do RUNG khi chay chuong trinh"+
                         "\n- Khong thay doi thoi gian he thong khi chuong trinh dang chay"
        );
        //Tạo command Quay lại menu chính
        backCommand = new Command("Quay lai", Command.BACK, 0);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        return aboutForm;
    }

    /**
     * Đọc phút
     * @param minute
     */
    private void addMinuteWords(int minute) {
        // Minute 0 adds nothing, and startSpeech does not call this for 0.
        if (minute < 10 & minute > 0){
            this.speechParts.addElement(""+minute);
        }else if (minute == 10) {
            this.speechParts.addElement("10");
        }else if (minute > 10 & minute % 10 == 0) {
            this.speechParts.addElement(""+(minute / 10));
            this.speechParts.addElement("muoi");
        }else if (minute > 10 & minute < 20) {
            this.speechParts.addElement("10");
            // For example, 15 gives "10","lam", while 17 gives "10","7".
            if(minute % 10 == 5) this.speechParts.addElement("lam");
            else this.speechParts.addElement(""+(minute % 10));
        } else if (minute > 20 & minute % 10 != 0) {
            this.speechParts.addElement(""+((minute - minute % 10)/10));
            this.speechParts.addElement("muoi");
            if(minute % 10 == 5) this.speechParts.addElement("lam");
            else if (minute % 10 == 1) this.speechParts.addElement("mot");
            else this.speechParts.addElement(""+(minute % 10));
        }
    }

    /**
     * Đọc giờ
     * @param hour
     */
    private void addHourWords(int hour) {
        // This converts to a 12-hour clock: 0 becomes 12, 13 becomes 1, and 12 stays 12. For
        // example, 23 becomes 11 and is spoken as "10","1".
        if (hour > 12) hour -= 12;
        if (hour == 0) hour = 12;
        if (hour < 10 & hour > 0) {
            this.speechParts.addElement("" + hour);
        } else if (hour == 10) {
            this.speechParts.addElement("10");
        } else if (hour > 10) {
            this.speechParts.addElement("10");
            this.speechParts.addElement(""+(hour % 10));
        }
    }

    /**
     * Bắt đầu tiến trình đọc
     */
    private synchronized void startSpeech() {
        // A new Vector is used here, so starting speech during playback replaces the word list and
        // restarts from the first word. The player still playing is closed first.
        try { closePlayer(); }catch (MediaException e) { }
        this.speechIndex = 0;
        this.speechParts = new Vector();
        this.speechParts.addElement("wel");
        this.speechParts.addElement("baygiola");
        this.addHourWords(this.hour);
        this.speechParts.addElement("gio");
        if (this.minute!=0){
            this.addMinuteWords(this.minute);
            this.speechParts.addElement("phut");
            // This uses the 24-hour field, not the converted value, because addHourWords changed
            // only its own parameter. The period word is added only when the minute is not 0.
            if(hour>0&hour<12)
                this.speechParts.addElement("sang");
            else if(hour>10&hour<13)
                this.speechParts.addElement("trua");
            else if(hour>12&hour<18)
                this.speechParts.addElement("chieu");
            else if(hour>17&hour<23)
                this.speechParts.addElement("toi");
            else if(hour>22|hour<1){
                this.speechParts.addElement("dem");
                this.speechParts.addElement("dingu");
            }
        }
        playCurrentPart();
    }
    
    /**
     * Thông tin sự kiện nghe
     * @param player
     * @param event
     * @param data
     */
    public synchronized void playerUpdate(Player player, String event, Object data) {
        // This compares against the library's event constant, not a copy of the text. Each
        // finished clip closes its player before the next one is created, so only one player is
        // held at a time. The end of a player that startSpeech has already replaced is ignored.
        if (event == PlayerListener.END_OF_MEDIA && player == this.player) {
            try {
                closePlayer();
                // This advances to the next word in the sequence built by startSpeech.
                if (speechIndex < speechParts.size()) {
                    speechIndex++;
                    playCurrentPart();
                } else Runtime.getRuntime().gc();
            } catch (MediaException e) { }
        }
    }

    /**
     * Nghe phần hiện tại
     */
    private void playCurrentPart() {
        try {
            // Each spoken word is a separate clip named after its speech part, such as "gio"
            // loading "gio.mp3". One clip plays at a time and the next starts only from
            // playerUpdate.
            player = Manager.createPlayer(getClass().getResourceAsStream(speechParts.elementAt(speechIndex) + ".mp3"), "audio/mpeg");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.start();
        } catch (Throwable e) { 
            // Any failure, such as a missing clip, closes the player, drops its reference and ends
            // the sequence, because nothing calls playCurrentPart again.
            if (player != null) player.close();
            clearPlayer(); 
        }
    }

    /**
     * Đóng Player
     * @throws javax.microedition.media.MediaException
     */
    public final void closePlayer() throws MediaException {
        // Closing releases the player's resources. clearPlayer only drops the reference and is
        // used after a failure.
        if (player != null) player.close();
        player = null;
    }

    /**
     * Huỷ Player
     */
    public final void clearPlayer() { player = null; }

    /**
     * Xử lí sự kiện người sử dụng
     * @param command
     * @param displayable
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable.equals(mainMenu))
            switch (mainMenu.getSelectedIndex()) {
                case 0://Doc gio tuc thoi
                    startSpeech();
                    break;
                case 1://Bao gio theo chu ky
                    display.setCurrent(createChimeForm());
                    break;
                case 2://Bao thuc
                    display.setCurrent(createAlarmForm());
                    break;
                case 3://Thu nho
                    // A null current screen asks the device to move the application to the
                    // background. The clock thread keeps running and can still speak and raise the
                    // alarm.
                    display.setCurrent(null);
                    break;
                case 4://Gioi thieu
                    display.setCurrent(createAboutForm());
                    break;
                case 5://Thoat
                    destroyApp(true);
                    break;
            }
        if (displayable.equals(chimeForm)) {
            if (command == backCommand) display.setCurrent(mainMenu);
            if (command == offCommand) {
                display.setCurrent(mainMenu);
                // Turning the chime off keeps intervalMinutes, and the form shows it again only
                // after a new entry.
                chimeEnabled = false;
            }
        }
        if (displayable.equals(alarmForm)) {
            //So theo loại lệnh vì backCommand/offCommand dùng chung cho nhiều form
            if (command.getCommandType() == Command.BACK) {
                if (alarmTime.getDate()!=null) {
                    alarmForm.setTitle("Alarm: Bat");
                    alarmOn = true;
                    // The picked time is moved into a Calendar to read the local HOUR_OF_DAY and
                    // MINUTE. Only these are kept for the clock thread's comparison.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(alarmTime.getDate());
                    alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
                    alarmMinute = calendar.get(Calendar.MINUTE);
                }
                display.setCurrent(mainMenu);
            }else if(command.getCommandType() == Command.OK) {
                alarmForm.setTitle("Alarm: Tat");
                display.setCurrent(mainMenu);
                alarmOn = false;
            }

        }
        if ((displayable.equals(aboutForm)) && (command == backCommand)) display.setCurrent(mainMenu);
    }

    /**
     * Xử lí sự kiện thay đổi sự điều khiển
     * @param item
     */
    public void itemStateChanged(Item item) {
        // An empty field, or a lone minus sign, leaves the interval and the enabled state
        // unchanged. The field takes at most 2 characters, so the value is -9 to 99. A value of 0
        // or less sets chimeEnabled, but the clock thread still needs intervalMinutes > 0.
        if (minutesField.getString().length() > 0) try {
            intervalMinutes = Integer.parseInt(minutesField.getString());
            chimeEnabled = true;
        } catch (NumberFormatException e) { }
        System.out.println(nightChoice.getString(nightChoice.getSelectedIndex()));
        // Index 0 is "Co", which means chime at night too.
        nightChime = nightChoice.getSelectedIndex() == 0;
    }

    /**
     * Lớp quản lý Thread
     */
    private final class ClockThread extends Thread {
        public final void run() {
            while (running) {
                calendar = Calendar.getInstance();
                now = new Date();
                calendar.setTime(now);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
                // The numbers are not zero-padded, so 09:05:03 shows as "9:5:3".
                mainMenu.setTitle("PVoice " + hour + ":" + minute + ":" + second);
                // The chime fires only on a poll that lands in second 0 of a minute divisible by
                // the interval. For example, an interval of 15 fires at :00, :15, :30 and :45.
                // Without night chime it fires only from 06:00, because the hour must be greater
                // than 5.
                if (( chimeEnabled && intervalMinutes > 0 && ((minute % intervalMinutes == 0) & (second == 0)) ) &&
                        ( nightChime || hour >5) ){
                    startSpeech();
                }
                // Only hour and minute are matched, with no date, so the alarm repeats every day
                // at that time while alarmOn stays true.
                if (alarmOn & ( (second==0) & (hour==alarmHour) & (minute==alarmMinute))){
                    Alert alert = new Alert("Alarm", messageField.getString(), null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    // The alert stays until it is dismissed, and then the main menu is shown.
                    display.setCurrent(alert, mainMenu);
                    startSpeech();
                }
                try {
                    // Sleeps to the start of the next second, so the time spent in the loop does
                    // not add up and skip a second 0.
                    Thread.sleep(1000L - now.getTime() % 1000L);
                } catch (InterruptedException e) {}
            }
        }
    }
}
