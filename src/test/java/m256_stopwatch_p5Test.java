/*
 * Tests the stopwatch sketch in two ways. Some start a real sketch window and poll its canvas
 * pixels while its own thread redraws. Others use a sketch that is never started, set Processing's
 * input fields by hand and call the handlers directly. A single lazily started window is kept in a
 * static field and reused, so laps, time and frame rate set by one test carry over to the next.
 * The PDF test starts a second JVM whose main runs the sketch in PDF mode.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static processing.core.PConstants.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;

/*
Drives the sketch as Processing does: key or mouse fields set, then keyPressed() / mousePressed().
Needs a display (the README runs it under xvfb-run).
*/
public class m256_stopwatch_p5Test {

static m256_stopwatch_p5 shown;

/**
 * The font mode must be set before runSketch. The loop waits at most 200 × 50 ms = 10 s for three
 * drawn frames and fails otherwise.
 */
static m256_stopwatch_p5 start(int create_font_use) throws Exception {
	m256_stopwatch_p5 s = new m256_stopwatch_p5();
	s.create_font_use = create_font_use;
	PApplet.runSketch(new String[] { "m256_stopwatch_p5" }, s);
	for (int i = 0; i < 200 && s.frameCount < 3; i++) Thread.sleep(50);
	assertTrue("no frames drawn", s.frameCount >= 3);
	return s;
}

/**
 * Synchronized so that callers on different threads still get a single window.
 */
static synchronized m256_stopwatch_p5 shown() throws Exception {
	if (shown == null) shown = start(1);
	return shown;
}

/**
 * Never run, so nothing redraws or advances the time. Height is set by hand to the 320 the real
 * window reports.
 */
static m256_stopwatch_p5 stopped(){
	m256_stopwatch_p5 s = new m256_stopwatch_p5();
	s.height = 320;
	return s;
}

static void key(m256_stopwatch_p5 s, char k){
	s.key = k;
	s.keyPressed();
}

static void click(m256_stopwatch_p5 s, int x, int y, int button){
	s.mouseX = x;
	s.mouseY = y;
	s.mouseButton = button;
	s.mousePressed();
}

// Polls a canvas pixel, since the sketch redraws it on its own thread.
static boolean shows(m256_stopwatch_p5 s, int x, int y, String colour) throws Exception {
	for (int i = 0; i < 40; i++){
		int c = s.get(x, y);
		// Splits the ARGB int into its red, green and blue bytes.
		int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
		// Blue passes when b > 200, r < 160 and b − r > 80; for example (100,100,255) passes,
		// while (200,200,255) fails because r is too high.
		if (colour.equals("red") ? (r > 200 && g < 80 && b < 80) : (b > 200 && r < 160 && b - r > 80)) return true;
		Thread.sleep(50);
	}
	return false;
}

@Test
public void start_draws_dial_and_hand() throws Exception {
	m256_stopwatch_p5 s = shown();
	assertEquals(510, s.width);
	assertEquals(320, s.height);
	// The low byte is blue, so a value under 100 means a dark pixel where the ring is drawn.
	assertTrue((s.pg.get(160, 17) & 255) < 100);		// outer ring of the dial
	s.totaltime = 1500000000L;							// a quarter of 6 s: the hand points right
	assertTrue(shows(s, 230, 160, "red"));
	s.totaltime = 4500000000L;
	// 4.5 s is three quarters of the dial, so the hand points left.
	assertTrue(shows(s, 90, 160, "red"));
}

@Test
public void start_with_font_files() throws Exception {
	m256_stopwatch_p5 s = start(0);
	assertEquals("DejaVu Serif Condensed Bold", s.fnt[0].getName());
	assertEquals("M PLUS 1 Code Medium", s.fnt[1].getName());
}

@Test
public void start_and_stop(){
	m256_stopwatch_p5 s = stopped();
	key(s, 'x');
	assertTrue(s.watching);
	key(s, 'x');
	assertFalse(s.watching);
	// Stopping records the current total as the first lap.
	assertEquals(1, s.lapidx);
	assertEquals(s.totaltime, s.lap[0]);
	key(s, 'k');
	assertTrue(s.watching);
	// A right click stops and adds a second lap; a left click starts again.
	click(s, 200, 100, RIGHT);
	assertFalse(s.watching);
	assertEquals(2, s.lapidx);
	click(s, 200, 100, LEFT);
	assertTrue(s.watching);
}

@Test
public void lap_while_running_and_faint_hand() throws Exception {
	m256_stopwatch_p5 s = stopped();
	key(s, 'x');
	key(s, 'k');
	click(s, 200, 100, LEFT);
	assertTrue(s.watching);
	assertEquals(2, s.lapidx);
	assertTrue(s.lap[0] > 0 && s.lap[1] >= s.lap[0]);

	s = shown();
	s.init_lap();
	// A lap is saved at 4.5 s while the hand moves on to 5.25 s, so the faint lap hand stays on
	// the left.
	s.save_lap(4500000000L);
	s.totaltime = 5250000000L;
	assertTrue(shows(s, 90, 160, "blue"));
}

@Test
public void reset_by_key_middle_click_and_button(){
	m256_stopwatch_p5 s = stopped();
	for (int way = 0; way < 3; way++){
		key(s, 'x');
		key(s, 'k');
		if (way == 0) key(s, 'c');
		else if (way == 1) click(s, 200, 100, CENTER);
		else click(s, 10, 310, LEFT);
		assertFalse(s.watching);
		assertEquals(0, s.lapidx);
		assertEquals(0L, s.lap[0]);
		assertEquals(0L, s.totaltime);
	}
}

@Test
public void save_laps() throws Exception {
	m256_stopwatch_p5 s = stopped();
	File dir = Files.createTempDirectory("laps").toFile();
	s.sketchPath = dir.getPath();
	s.set_time(0L, 1);
	s.set_time(1500000000L, 3);
	s.set_time(3000000000L, 1);
	key(s, 'o');
	File log = new File(dir, "_log.txt");
	// 1.5 s shows as one second plus 12 frames at 24 fps; the bracketed part is the gap from the
	// previous line.
	assertEquals(Arrays.asList("00:00:00+00,,#(+ 00:00:00+00)", "00:00:01+12,,#(+ 00:00:01+12)",
		"00:00:03+00,,#(+ 00:00:01+12)"), Files.readAllLines(log.toPath()));
	assertEquals("_log.txt saved.", s.msg);
	log.delete();
	key(s, 'o');
	assertFalse(log.exists());			// not while the message is shown
	// With online set, saving is refused and only the message changes.
	s.online = true;
	key(s, 'o');
	assertEquals("Can not save the file.", s.msg);
	assertFalse(log.exists());
}

@Test
public void frames_on_whole_frame_times(){
	m256_stopwatch_p5 s = stopped();
	// 1.5 s × 24 fps = 36 frames.
	assertEquals(36, s.conv_n2f(1500000000L));
	// 3700 frames / 24 = 154 s with 4 frames left over, which is 2 min 34 s + 04.
	assertEquals("00:02:34+04", s.get_time_str(3700));
}

@Test
public void frame_rate_steps_and_clears_laps() throws Exception {
	m256_stopwatch_p5 s = shown();
	s.save_lap(1000000000L);
	int[] rates = new int[4];
	for (int i = 0; i < 4; i++){
		// Each 'p' moves to the next rate in the list, wrapping from 60 back to 24.
		key(s, 'p');
		rates[i] = s.frate_list[s.frate_idx];
		if (i == 2){
			Thread.sleep(1500);
			assertTrue(s.frameRate > 40);		// the sketch runs at 60
		}
	}
	assertArrayEquals(new int[] { 30, 48, 60, 24 }, rates);
	assertEquals(0, s.lapidx);
	assertFalse(s.watching);
}

@Test
public void dial_switches_24_and_30() throws Exception {
	m256_stopwatch_p5 s = shown();
	PImage dial24 = s.pg.get();
	s.save_lap(1000000000L);
	for (int fps : new int[] { 30, 24 }){
		// Posted through the event queue, so the key is handled on the sketch's thread.
		s.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, '@', '@'));
		for (int i = 0; i < 100 && s.fpsv != fps; i++) Thread.sleep(50);
		assertEquals(fps, s.fpsv);
		assertEquals(0, s.lapidx);
		Thread.sleep(200);
		// The dial image matches the saved one only after the switch back to 24.
		assertEquals(fps == 24, Arrays.equals(dial24.pixels, s.pg.get().pixels));
	}
}

@Test
public void version(){
	m256_stopwatch_p5 s = stopped();
	key(s, '/');
	assertEquals("Ver. 0.0.5", s.msg);
	assertTrue(s.msg_disp_cnt > 0);
}

// The PDF test's child JVM: pdf_out = 1 ends in exit().
public static void main(String[] args){
	m256_stopwatch_p5 s = new m256_stopwatch_p5();
	// pdf_out = 1 makes the sketch write the dial as a PDF and then exit.
	s.pdf_out = 1;
	PApplet.runSketch(new String[] { "m256_stopwatch_p5" }, s);
}

@Test
public void pdf_dial() throws Exception {
	File dir = Files.createTempDirectory("pdf").toFile();
	// Runs this class's main with the same classpath inside a temp directory, so the PDF lands
	// there.
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
		System.getProperty("java.class.path"), "m256_stopwatch_p5Test").directory(dir).inheritIO().start();
	assertTrue(p.waitFor(60, SECONDS));
	assertEquals(0, p.exitValue());
	String pdf = new String(Files.readAllBytes(new File(dir, "watch_base.pdf").toPath()), "ISO-8859-1");
	assertTrue(pdf.startsWith("%PDF"));
	// The page is 480 × 480 points.
	assertTrue(pdf.contains("/MediaBox[0 0 480 480]"));
}
}
