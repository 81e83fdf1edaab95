/*
 * Tests run the Pvoiceclock MIDlet inside a headless MicroEmulator. They reach its private fields
 * and methods by reflection and press its menu by calling commandAction directly. One emulator,
 * started once in startEmulator, is shared by every test through static fields, so each test
 * builds on the screens, settings and clock thread that earlier tests leave behind. Waits on the
 * MIDlet's clock thread poll a field or the title with short sleeps and a fixed upper bound.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator with no window and drives it as the phone does. The jobs
 * (a*) run first, then the speech rules (b*), and Thoat (c1) last, since it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PvoiceclockTest {
    static Pvoiceclock midlet;
    static Display display;
    static List menu;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Starts the emulator with an in-memory record store and the system class loader,
        // launching the MIDlet class named by the last argument.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pvoiceclock"});
        // The MIDlet starts on another thread, so this polls up to 100 times at 100 ms, about 10
        // s; if it never appears, the cast below or later calls fail.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Pvoiceclock); i++) Thread.sleep(100);
        midlet = (Pvoiceclock) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // Cached for choose; a7 reloads it after restarting the MIDlet, in case the field then
        // holds another List.
        menu = (List) get("mainMenu");
    }

    static Field field(String name) throws Exception {
        // getDeclaredField looks only at fields declared on Pvoiceclock itself, and setAccessible
        // lifts the private check for get and set.
        Field f = Pvoiceclock.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(midlet);
    }

    /** Calls a private method that takes one int, or none. */
    static void call(String name, Object... arg) throws Exception {
        // Parameter types follow the argument count: none gives the no-argument method, one gives
        // a single int, so call("addHourWords", 13) resolves addHourWords(int) and invoke unboxes
        // the Integer.
        Method m = Pvoiceclock.class.getDeclaredMethod(name, arg.length == 0 ? new Class<?>[0] : new Class<?>[] {int.class});
        m.setAccessible(true);
        m.invoke(midlet, arg);
    }

    /** Waits up to 5 s for the emulator's event thread to show a screen of that type. */
    static <T> T current(Class<T> type) throws Exception {
        // Polls 50 times at 100 ms; if another screen is still showing afterwards, cast throws
        // ClassCastException.
        for (int i = 0; i < 50 && !type.isInstance(display.getCurrent()); i++) Thread.sleep(100);
        return type.cast(display.getCurrent());
    }

    static void choose(int index) {
        menu.setSelectedIndex(index, true);
        // Delivers the select command as the List would, so the index picks the entry: 0 reads the
        // time, 1 opens the chime form, 2 the alarm, 3 hides, 4 about, 5 exits.
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    /** The word list that addHourWords or addMinuteWords adds for one value. */
    static java.util.List<Object> words(String method, int value) throws Exception {
        // A fresh Vector makes the result hold only this call's words, and the copy below keeps
        // them if speechParts is later replaced.
        field("speechParts").set(midlet, new Vector<Object>());
        call(method, value);
        return new Vector<Object>((Vector<?>) get("speechParts"));
    }

    /** Waits up to 62 s for a new word list, as the clock thread starts one at a minute's second 0. */
    static Vector<?> nextSpeech() throws Exception {
        Object before = get("speechParts");
        // Compares by reference, so only a new Vector counts as a new speech; 620 tries at 100 ms
        // cover a full minute plus 2 s.
        for (int i = 0; i < 620 && get("speechParts") == before; i++) Thread.sleep(100);
        assertNotSame("no speech started", before, get("speechParts"));
        // The speech must start at second 0 or 1 of the minute, allowing one second of lag.
        assertTrue(Calendar.getInstance().get(Calendar.SECOND) <= 1);
        return (Vector<?>) get("speechParts");
    }

    @Test
    public void a1StartShowsMenuAndClock() throws Exception {
        assertSame(menu, current(List.class));
        assertEquals(6, menu.size());
        assertEquals("Thoat", menu.getString(5));
        assertNotNull(menu.getImage(0));
        // Two seconds give the clock thread time to write the title; the hour and minute carry no
        // zero padding, so 9:05 reads "PVoice 9:5:".
        Thread.sleep(2000);
        Calendar now = Calendar.getInstance();
        assertTrue(menu.getTitle(), menu.getTitle().startsWith(
                "PVoice " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":"));
    }

    @Test
    public void a2DocGioSpeaksTheTimeToTheEnd() throws Exception {
        int hour, minute;
        do {
            // The loop repeats if the clock thread changed hour or minute during the presses, so
            // the expected words match the time that was spoken.
            hour = (Integer) get("hour");
            minute = (Integer) get("minute");
            choose(0);
            choose(0); // a second press closes the first player and starts again
            Field players = MIDletBridge.class.getDeclaredField("players");
            players.setAccessible(true);
            // After two presses, the emulator's private static player list must hold only the
            // current player, showing the first one was closed and dropped.
            assertEquals(Arrays.asList(get("player")), players.get(null));
        } while (hour != (Integer) get("hour") || minute != (Integer) get("minute"));
        Vector<?> parts = (Vector<?>) get("speechParts");
        // Waits up to 30 s until speechIndex reaches the list size, meaning every part has played.
        for (int i = 0; i < 300 && (Integer) get("speechIndex") < parts.size(); i++) Thread.sleep(100);
        assertEquals(parts.size(), get("speechIndex"));
        java.util.List<Object> expected = new Vector<Object>(Arrays.asList("wel", "baygiola"));
        expected.addAll(words("addHourWords", hour));
        expected.add("gio");
        if (minute != 0) {
            expected.addAll(words("addMinuteWords", minute));
            expected.add("phut");
        }
        assertEquals(expected, parts.subList(0, expected.size()));
        // The tail holds period words: none at minute 0, two at hours 0 and 23 (23:30 ends "dem",
        // "dingu"), otherwise one.
        assertEquals(minute == 0 ? 0 : hour == 0 || hour == 23 ? 2 : 1, parts.size() - expected.size());
    }

    @Test
    public void a3ChimeSpeaksEachIntervalAndTurnsOff() throws Exception {
        choose(1);
        Form form = current(Form.class);
        assertEquals("Trang thai: Tat", ((StringItem) form.get(0)).getText());
        TextField minutes = (TextField) get("minutesField");
        minutes.setString("1");
        // itemStateChanged is called by hand because setting a value from code does not notify the
        // listener.
        midlet.itemStateChanged(minutes);
        ChoiceGroup night = (ChoiceGroup) get("nightChoice");
        night.setSelectedIndex(0, true);
        midlet.itemStateChanged(night);
        midlet.commandAction((Command) get("backCommand"), form);
        assertSame(menu, current(List.class));
        // With a one-minute interval, speech starts at the next minute's second 0.
        Vector<?> parts = nextSpeech();
        assertEquals(Arrays.asList("wel", "baygiola"), parts.subList(0, 2));

        choose(1);
        midlet.commandAction((Command) get("offCommand"), current(Form.class));
        assertSame(menu, current(List.class));
        choose(1);
        form = current(Form.class);
        assertEquals("Trang thai: Tat", ((StringItem) form.get(0)).getText());
        // Sending the unchanged "1" again shows that Off kept the interval and only cleared
        // chimeEnabled.
        midlet.itemStateChanged((TextField) get("minutesField"));
        assertEquals(1, get("intervalMinutes"));
        assertEquals(false, get("chimeEnabled"));
        midlet.commandAction((Command) get("backCommand"), form);
        assertSame(menu, current(List.class));
    }

    @Test
    public void a4AlarmShowsMessageAndSpeaksAtItsMinute() throws Exception {
        choose(2);
        Form form = current(Form.class);
        // On the alarm form, the back command acts as the agree button.
        Command agree = (Command) get("backCommand"), off = (Command) get("offCommand");
        Calendar next = Calendar.getInstance();
        // One minute ahead puts the alarm inside nextSpeech's 62 s wait.
        next.add(Calendar.MINUTE, 1);
        ((DateField) get("alarmTime")).setDate(next.getTime());
        ((TextField) get("messageField")).setString("Day di");
        midlet.commandAction(agree, form);
        assertEquals("Alarm: Bat", form.getTitle());
        assertSame(menu, current(List.class));
        Vector<?> parts = nextSpeech();
        assertEquals(Arrays.asList("wel", "baygiola"), parts.subList(0, 2));
        Alert alert = current(Alert.class);
        assertEquals("Alarm", alert.getTitle());
        assertEquals("Day di", alert.getString());

        choose(2);
        // The form from the first visit is passed, so this relies on the alarm screen being the
        // same Form object.
        midlet.commandAction(off, form);
        assertEquals("Alarm: Tat", form.getTitle());
        assertEquals(false, get("alarmOn"));
    }

    @Test
    public void a5ThuNhoKeepsTheClockRunning() throws Exception {
        // Hiding must not stop the clock thread, so the title still changes within 1.5 s.
        choose(3);
        String title = menu.getTitle();
        Thread.sleep(1500);
        assertNotEquals(title, menu.getTitle());
        // Puts the menu back on screen for the later tests.
        display.setCurrent(menu);
    }

    @Test
    public void a6GioiThieuShowsAboutAndGoesBack() throws Exception {
        choose(4);
        Form about = current(Form.class);
        assertTrue(((StringItem) about.get(0)).getText().contains("Chuong trinh doc gio bang tieng noi"));
        midlet.commandAction((Command) get("backCommand"), about);
        assertSame(menu, current(List.class));
    }

    @Test
    public void a7ResumeKeepsOneClockTickingAtEachSecondsStart() throws Exception {
        // Restarts the clock thread in the middle of a second; after that it must tick at each
        // second's start, and pausing and resuming must not add a second one.
        field("running").set(midlet, false);
        ((Thread) get("clockThread")).join(3000);
        // Set back to true before startApp so the restarted loop keeps running.
        field("running").set(midlet, true);
        while (Math.abs(System.currentTimeMillis() % 1000 - 500) > 100) Thread.sleep(5);
        // MIDletAccess calls the lifecycle methods directly, as the emulator does on pause and
        // resume.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        access.pauseApp();
        access.startApp();
        int clocks = 0;
        // Counts live threads of the nested ClockThread class; two startApp calls must still leave
        // exactly one.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getClass().getName().equals("Pvoiceclock$ClockThread")) clocks++;
        assertEquals(1, clocks);
        menu = (List) get("mainMenu");
        Thread.sleep(1200);
        String title = menu.getTitle();
        // Waits up to 2 s for the next title change, which must land in the first 200 ms of a
        // second.
        for (int i = 0; i < 400 && menu.getTitle().equals(title); i++) Thread.sleep(5);
        assertTrue(System.currentTimeMillis() % 1000 < 200);
    }

    @Test
    public void b1HourWordsUseA12HourClock() throws Exception {
        // Hours 0 and 12 both give "10", "2", and 13 gives "1", a 12-hour reading.
        assertEquals(Arrays.asList("10", "2"), words("addHourWords", 0));
        assertEquals(Arrays.asList("1"), words("addHourWords", 13));
        assertEquals(Arrays.asList("10"), words("addHourWords", 10));
        assertEquals(Arrays.asList("10", "1"), words("addHourWords", 11));
        assertEquals(Arrays.asList("10", "2"), words("addHourWords", 12));
    }

    @Test
    public void b2MinuteWordsForEachBranch() throws Exception {
        assertEquals(Arrays.asList(), words("addMinuteWords", 0));
        assertEquals(Arrays.asList("7"), words("addMinuteWords", 7));
        assertEquals(Arrays.asList("10"), words("addMinuteWords", 10));
        assertEquals(Arrays.asList("10", "lam"), words("addMinuteWords", 15));
        assertEquals(Arrays.asList("10", "7"), words("addMinuteWords", 17));
        assertEquals(Arrays.asList("2", "muoi"), words("addMinuteWords", 20));
        // A trailing 1 after a tens word becomes "mot" and a trailing 5 becomes "lam", while 17
        // keeps "10", "7".
        assertEquals(Arrays.asList("2", "muoi", "mot"), words("addMinuteWords", 21));
        assertEquals(Arrays.asList("2", "muoi", "lam"), words("addMinuteWords", 25));
        assertEquals(Arrays.asList("4", "muoi", "7"), words("addMinuteWords", 47));
    }

    @Test
    public void b3PeriodWordByHourAndNoneAtMinuteZero() throws Exception {
        // Stops the clock thread first, as it rewrites hour and minute every second.
        field("running").set(midlet, false);
        ((Thread) get("clockThread")).join(3000);
        int[] hours = {9, 12, 15, 20, 23, 0};
        String[] last = {"sang", "trua", "chieu", "toi", "dingu", "dingu"};
        // Each hour is paired with the last word it must produce, with minute 30 so the period
        // words are added.
        for (int i = 0; i < hours.length; i++) {
            field("hour").set(midlet, hours[i]);
            field("minute").set(midlet, 30);
            call("startSpeech");
            Vector<?> parts = (Vector<?>) get("speechParts");
            assertEquals(last[i], parts.lastElement());
        }
        Vector<?> night = (Vector<?>) get("speechParts");
        // The loop ends on hour 0, whose list ends "dem", "dingu".
        assertEquals("dem", night.elementAt(night.size() - 2));
        field("minute").set(midlet, 0);
        // At minute 0 the list stops at "gio", with no minute or period words.
        call("startSpeech");
        assertEquals("gio", ((Vector<?>) get("speechParts")).lastElement());
    }

    @Test
    public void c1ThoatDestroysTheMidlet() throws Exception {
        choose(5);
        // Thoat must destroy the MIDlet, so the emulator no longer reports it as current, and its
        // clock thread must end within 3 s.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        ((Thread) get("clockThread")).join(3000);
        assertFalse(((Thread) get("clockThread")).isAlive());
    }
}
