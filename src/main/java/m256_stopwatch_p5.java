/*
 * Runs a stopwatch sketch whose elapsed time comes from System.nanoTime: totaltime holds the
 * nanoseconds gathered over earlier runs, and while watching the span since starttime is added to
 * it. setup builds the fonts and renders the dial once into the off-screen buffer pg. Each draw
 * frame copies that buffer, then draws the hand, the time in frames, the lap list, any message and
 * a frame-rate readout. Key and mouse handlers turn input into a request code for set_time, which
 * starts, stops, records a lap or resets. Laps go into the ring buffer lap, and lapidx is the next
 * slot to write.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;

/*
Stopwatch : Processing で動くストップウォッチ.
6 秒で一周する針と, フレーム単位の時間表示, ラップの一覧を描く.
*/

public class m256_stopwatch_p5 extends PApplet {

/**
 * Shown as a message by the '/' key.
 */
String verinfo = "Ver. 0.0.5";

/**
 * Nonzero makes setup record to PDF, and draw then renders the bare dial once and exits.
 */
int pdf_out=0;							// pdf の版を出力するかどうかを決める
String pdf_name="watch_base.pdf";
/**
 * Sets the frame count per second used by conv_n2f, get_time_str and the dial ticks, and the
 * message duration; the '@' key toggles it between 24 and 30.
 */
int fpsv = 24;							// 時計の目盛と時間表示に使うフレームレート
/**
 * The 'p' key steps through these, wrapping to the start; it changes only the real frame rate, not
 * fpsv.
 */
int[] frate_list = { 24, 30, 48, 60 };	// フレームレートのリスト(リング転送)
int frate_idx = 0;				// frate_list の現在の位置
int disp_fps;

String log_filename = "_log.txt";		//  Lap のログファイル

// フォントの準備: font_list_out を立てると使えるフォント名の一覧を出力する
int create_font_use = 1;				// フォントを新規作成するフラグ
String[] font_name = { "Times New Roman Bold", "Times New Roman Bold" };
String[] font_file = { "DejaVuSerifCondensed-Bold-32.vlw", "mplus-1m-medium-14.vlw" };	// テキストフォント
/**
 * Index 0 is the large time readout and index 1 the small text for labels, laps and messages.
 */
int[] fsize = { 32, 14 };				// 普通に font size.
int font_list_out = 0;

/**
 * Nonzero draws both the lap list and the faded lap hands.
 */
int lap_draw = 1;

/**
 * A zero entry marks an empty slot, and both lap readers stop when they reach one.
 */
long lap[] = new long[1000];			// ラップ時刻(ナノ秒)
int lapidx = 0;							// 次にラップを書き込む位置

int frm = 0;
boolean watching = false;
int req = 0;
String msg = "";
/**
 * Counts down by one per drawn frame while a message is visible.
 */
int msg_disp_cnt = 0;

// 背景の時計盤
PGraphics pg;
long starttime = 0L;
long totaltime = 0L;

/**
 * Set for the length of a key or mouse handler, so a handler that finds it set returns at once.
 */
boolean irq = false;

PFont fnt[];


public void setup(){
  size(510, 320, JAVA2D);

  if (font_list_out != 0) println(PFont.list());
  fnt = new PFont[font_name.length];
  if (create_font_use != 0){
  	for (int i = 0;i < font_name.length;i++)
    	fnt[i] = createFont(font_name[i], fsize[i], true);
  } else {
  	for (int i = 0;i < font_file.length;i++)
    	fnt[i] = loadFont(font_file[i]);
  }

  // A 0–256 range per channel, so calls such as fill(204) and stroke(128) draw greys.
  colorMode(RGB, 256.0f, 256.0f, 256.0f);
  background(255);
  smooth();
  // The dial is drawn only here and when '@' changes fpsv; each frame just copies it.
  pg=createGraphics(width, height, JAVA2D);
  drawWatch(pg, height, fpsv);
  init_lap();

  irq = false;
  frate_idx = 0;
  frameRate(frate_list[frate_idx]);
  if (pdf_out == 0) loop();
  else {
  	int sz = 480;
  	size(sz, sz);
  	noLoop();
  	beginRecord(PDF, pdf_name);
  }
}



public void draw(){
  if (pdf_out == 0){
  int sz = height;
  noSmooth();
  image(pg, 0.0f, 0.0f);
  smooth();

  long nowtime = System.nanoTime();
  long dt = 0;
  // When stopped the display freezes at the gathered total.
  if (watching == false) dt = totaltime;
  	else dt = totaltime + (nowtime - starttime);

  int ox = sz / 2;
  int oy = sz / 2;
  // Moves the origin to the dial centre for the hand, then back, so later text uses window
  // coordinates.
  translate(ox, oy);
  drawSecondHandNano(dt, sz * 0.88f/2);
  translate(-ox, -oy);

  // 数字表示
  noSmooth();
  drawText(get_time_str(conv_n2f(dt)), sz/2, sz/2 + sz/6, 1, false);
  // This label sits over the bottom-left area that mousePressed treats as a reset click.
  drawText2("RESET", 4, height - 16 - fsize[1], 1, true);

  if (lap_draw != 0) drawLap();

  draw_msg();

  float fps = this.frameRate;
  int fpst = frate_list[frate_idx];
  drawText2(nf(fps, 2, 2) + "/" + fpst + "FPS", 0, 0, 1, false);
  drawFpsBar(fps, fpst, 84, 4, 100);
  } else {
	drawWatch(null, height, fpsv);
	endRecord();
	exit();
  }
}

public void keyPressed(){
  if (irq){
  	return;
  }
  irq = true;

  long nowtime = System.nanoTime();
  // Request codes: 1 toggles start and stop, 2 resets, 3 records a lap or starts if stopped.
  int req = 0;

  if (key == 'c') req = 2;
   else if (key == 'x') req = 1;
   else if (key == 'o') output_textfile_lap();
   else if (key == 'p'){
   	init_lap();
   	frate_idx = (frate_idx + 1) % frate_list.length;
 	frameRate(frate_list[frate_idx]);
    loop();
   } else if (key == '@'){
   	// The frame scale changes, so the dial is redrawn and the times are reset (req 2).
   	fpsv = (fpsv == 24) ? 30 : 24;
   	drawWatch(pg, height, fpsv);
    req = 2;
   } else if (key == '/'){
   	set_msg(verinfo);
   } else if (watching) req = 3;
   	else req = 1;

  if (req > 0) set_time(nowtime, req);
  irq = false;
}

/**
 * Stopping (case 1) folds the running span into totaltime and stores that total as a lap. Case 3
 * stores a lap without stopping: with totaltime 2e9 and a start at 1e9 ns, a lap at 4e9 stores
 * 5e9.
 */
public void set_time(long nowtime, int req){
   switch (req){
   	case 1:
   		if (watching){
   			totaltime += (nowtime - starttime);
   			watching = false;
  			save_lap(totaltime);
   		} else start_watching(nowtime);
   		break;
   	case 2: init_lap(); break;
   	case 3:
   		if (watching) save_lap(totaltime + (nowtime - starttime));
   			else start_watching(nowtime);
   		break;
   }
}

public void start_watching(long nowtime){
	starttime = nowtime;
 	watching = true;
}

/**
 * Nanoseconds to whole frames, e.g. 2.5e9 ns at fpsv 24 gives 60.
 */
public long conv_n2f(long time){
	return (int) (fpsv * time / 1E09);
}

public void init_lap(){
  frm = 0;
  watching = false;
  starttime = 0L;
  totaltime = 0L;
  lapidx = 0;
  for (int i = 0;i < lap.length;i++) lap[i] = 0L;
}

/**
 * When all 1000 slots are full, the index wraps and the oldest lap is overwritten.
 */
public void save_lap(long nt){
  lap[lapidx] = nt;
  lapidx = (lapidx+1)%lap.length;
}

public void mousePressed(){
  if (irq){
	return;
  }
  irq = true;

  long nowtime = System.nanoTime();
  int req = 0;

  // A click in the bottom-left area over the RESET label resets, whatever the button.
  if ((mouseX < 58) && (mouseY > (height - 28))) req = 2;
   else if (mouseButton == LEFT)  req = watching ? 3 : 1;
   else if (mouseButton == RIGHT)  req = 1;
   else if (mouseButton == CENTER)  req = 2;

  if (req > 0) set_time(nowtime, req);
  irq = false;
}

/**
 * Draws into pg when it is given; with null it draws on the main canvas, as the PDF path needs.
 * The dd fractions of sz become diameters for the rings, then radii for the ticks and numerals.
 */
public void drawWatch(PGraphics pg, int sz, int fps){
  // fps 24 or 30 で効く.
  float dd[] = { .95f, .90f, .84f, .81f, .78f, .76f, .68f, .73f, .55f };
  float wi[] = { 1.0f, 1.0f, 1.0f, 2.0f };
  int col[] = new int[4];
  int idx[] = { 2, 3, 4, 5 };
  int lct, lht, dht;

   for (int i = 0;i < dd.length; i++)
	dd[i] = (dd[i] * sz);

   if (pg != null){
   		pg.beginDraw();
		pg.background(255);
   		pg.translate(sz/2, sz/2);
  		pg.smooth();
  		pg.noFill();
  		pg.stroke(0);
	  	pg.strokeWeight(2);
  		pg.ellipse(0, 0, dd[1], dd[1]);
	  	pg.strokeWeight(0.8f);
  		pg.ellipse(0, 0, dd[2], dd[2]);
  		pg.ellipse(0, 0, dd[3], dd[3]);
   } else {
  		background(255);
   		translate(sz/2, sz/2);
  		smooth();
  		noFill();
  		stroke(0);
	  	strokeWeight(2);
  		ellipse(0, 0, dd[1], dd[1]);
	  	strokeWeight(0.8f);
  		ellipse(0, 0, dd[2], dd[2]);
  		ellipse(0, 0, dd[3], dd[3]);
   }
   for (int i = 0;i < dd.length; i++)
	dd[i] = (dd[i] / 2);		// 直径から半径へ

   // One tick per frame over six seconds. At 24 fps, medium ticks fall every 6 frames and small
   // ticks every 3; at 30 fps they fall every 10 and every 5.
   lct = 6 * fps;
   lht = fps / 4;
   dht = lht / 2;
   if (fps == 30){
   	lht = fps / 3;
   	dht = lht / 2;
   }
 
  // 目盛 outer ring
  for (int c = 0; c < lct; c++){
  	// drawClock
  	float aa = radians(360f * c / lct - 90.0f);
    float sx = dd[1] * cos(aa);
    float sy = dd[1] * sin(aa);

    int color_idx = 0;
    // Tick class 3 marks whole seconds, 2 the lht steps, 1 the dht steps and 0 each other frame;
    // col is all zero, so every tick is black.
    if (c % fps == 0) color_idx = 3;
      else if (c % lht == 0) color_idx = 2;
      else if (c % dht == 0) color_idx = 1;
    float px = dd[idx[color_idx]] * cos(aa);
    float py = dd[idx[color_idx]] * sin(aa);
      
    if (pg != null){
      pg.noFill();
      pg.stroke(col[color_idx]);
      pg.strokeWeight(wi[color_idx]);
      pg.strokeCap(SQUARE);
      pg.line(sx, sy, px, py);
      pg.strokeCap(ROUND);
    } else {
      noFill();
      stroke(col[color_idx]);
      strokeWeight(wi[color_idx]);
      strokeCap(SQUARE);
      line(sx, sy, px, py);
      strokeCap(ROUND);
    }
    // drawTextClock
    int hd;
    switch (color_idx){
      case 2:		// 1 秒未満の区切りにフレーム番号
        hd = (c % fps);
        if (hd != 0){
          px = dd[7] * cos(aa);
          py = dd[7] * sin(aa);
          if (pg != null) drawTextPg(pg, str(hd), px, py, 1, false);
          else drawText(str(hd), px, py, 1, false);
        }
        break;
      case 3:
        // Seconds 1–5 get an outer numeral and an inner numeral 7–11; the top tick shows only 6.
        hd = (c / fps);		// 先頭の目盛は 6 と表示
        if (hd == 0) hd = 6;
        px = dd[6] * cos(aa);
        py = dd[6] * sin(aa);
        if (pg != null) drawTextPg(pg, str(hd), px, py, 0, true);
        else drawText(str(hd), px, py, 0, true);
        if (hd != 6){
        	hd = hd + 6;
          px = dd[8] * cos(aa);
          py = dd[8] * sin(aa);
          if (pg != null) drawTextPg(pg, str(hd), px, py, 1, false);
          else drawText(str(hd), px, py, 1, false);
        }
        break;
    }
  }
  if (pg != null)
  {
	  pg.stroke(0);
	  pg.strokeWeight(1);
	  pg.noFill();
	  pg.translate(-sz/2, -sz/2);
   	pg.endDraw();
  }
  else
  {
	  stroke(0);
	  strokeWeight(1);
	  noFill();
	  translate(-sz/2, -sz/2);
  }
}

/**
 * Centres text on (ox, oy): the baseline is oy + ascent − (ascent + descent)/2, e.g. ascent 24 and
 * descent 6 give oy + 9. The grey shadow is drawn first, so the black text covers it.
 */
public void drawText(String text, float ox, float oy,int font_no, boolean use_shadow){
  textFont(fnt[font_no], fsize[font_no]);
  int beasc = (int)textAscent();
  int bedec = (int)textDescent();

  int shadow_offset = 2;
  float bewid = textWidth(text);

  float belft = ox - bewid / 2;
  float betop = oy + (beasc - (beasc + bedec) / 2.0f);

  noStroke();

  if (use_shadow){
  	fill(204);
  	text(text, belft + shadow_offset, betop + shadow_offset);
  }
  fill(0);
  text(text, belft, betop);
}

public void drawTextPg(PGraphics pg, String text, float ox, float oy,int font_no,  boolean use_shadow){
  pg.textFont(fnt[font_no], fsize[font_no]);
  int beasc = (int)pg.textAscent();
  int bedec = (int)pg.textDescent();

  int shadow_offset = 2;
  float belft, betop, bewid;
  bewid = pg.textWidth(text);
  belft = ox - bewid / 2;
  betop = oy + (beasc - (beasc + bedec) / 2.0f);

  pg.noStroke();

  if (use_shadow){
  	pg.fill(204);
  	pg.text(text, belft + shadow_offset, betop + shadow_offset);
  }
  pg.fill(0);
  pg.text(text, belft, betop);
}

/**
 * Unlike drawText, (ox, oy) is the top-left corner; with frame set, a grey box with 4 px padding
 * is drawn behind the text.
 */
public void drawText2(String text, float ox, float oy,int font_no, boolean frame){
  textFont(fnt[font_no], fsize[font_no]);
  int beasc = (int)textAscent();
  int bedec = (int)textDescent();

  int fx = (frame) ? 4 : 0;
  int fy = (frame) ? 4 : 0;
  float bewid = textWidth(text);
  int behei = beasc + bedec;

  if (frame){
	  // 枠
	  fill(204);
	  stroke(128);
	  rect(ox, oy, bewid + fx * 2, behei + fy * 2);
  }

  float bemid = oy + beasc;

  fill(0);
  noStroke();
  text(text, ox + fx, bemid + fy);
}

public void drawSecondHandNano(long nt, float radius){
  smooth();
  // One turn takes 6 s; e.g. 1.5 s gives 90° − 90° = 0 rad, so the hand points right.
  long MAXNSEC = 6000000000L;				// 6 秒(ナノ秒)で一周

  if (lap_draw != 0){
  // 直近のラップを薄い針で表示
	 int idx = (lapidx + lap.length - 1) % lap.length;
	 long tt = lap[idx];
	 int blendCol = 160;
	 strokeWeight(1);
	 noFill();
  	 // Walks back from the newest lap, fading each blue hand by 8 from 160. It stops at alpha
  	 // below 32 (at most 17 hands), at an empty slot, or at a lap 6 s or more before nt. The
  	 // update reads tt after the body has stepped idx back.
  	 for (;((blendCol >= 32) && (tt > 0) && ((nt - tt) < MAXNSEC));
  		 tt = lap[idx], blendCol -= 8){

  	  // Skips a lap equal to the shown time, such as the lap stored at the moment of stopping.
  	  if (tt != nt){
  		float theta = radians((tt % MAXNSEC) * 360f / MAXNSEC - 90f);
    	float x2 = radius * cos(theta);
    	float y2 = radius * sin(theta);
    	stroke(0, 0, 255, blendCol);
    	line(0, 0, x2, y2);
  	  }
  	  idx--;
  	  if (idx < 0) idx += lap.length;
    }							// end of for
  }

  // second hand
  {
	  float theta = radians((nt % MAXNSEC) * 360f / MAXNSEC - 90f);
  	  float x2 = radius * cos(theta);
  	  float y2 = radius * sin(theta);
      stroke(255f, 0, 0);
      strokeWeight(2);
      noFill();
      line(0, 0, x2, y2);

      noStroke();
      fill(255f, 0, 0);
      ellipse(0, 0, 8, 8);
      strokeWeight(1);
  }
}

/**
 * Frames to hh:mm:ss+ff, hours wrapping at 100. At fpsv 24, 1500 frames gives ff 12 and 1488
 * whole-second frames, so 1 minute 2 seconds: "00:01:02+12".
 */
public String get_time_str(long fc){
  int ff = (int) (fc % fpsv);
  long sec = (fc - ff);
  int hh = (int) (sec /  (3600  * fpsv)) % 100;
  int mm = (int) (sec / (60 * fpsv)) % 60;
  int ss = (int) (sec / fpsv) % 60;
  return(nf(hh, 2) + ":" + nf(mm, 2) + ":" + nf(ss, 2) + "+" + nf(ff, 2));
}

public void drawLap(){
  int mpx = fsize[1];
  int idx = (lapidx + lap.length - 1) % lap.length;
   int sfont = 1;
  // The dial fills a square of side height, so the list starts at x = height, to its right.
  int ho = height;
  int vo = height - mpx - (2 * 8);
  // Rows that fit, e.g. 320 / (14 + 6) − 2 = 14.
  int mlap = height / (mpx + 6) - 2;
  for (int i = 0;i < mlap;i++, idx--){
  	if (idx < 0) idx += lap.length;
  	int left = idx - 1;
  	if (left < 0) left += lap.length;
  	long tm = conv_n2f(lap[idx]);
  	long lft = conv_n2f(lap[left]);
  	drawText2(get_time_str(tm) + " (+" + get_time_str(tm - lft) + ")", ho, vo, sfont, false);
  	// The empty slot is still printed before the loop stops, so the list ends with a zero row.
  	if (tm == 0) break;

  	vo = vo - (mpx + 6);
  }
}

public void output_textfile_lap(){
  // Uses PApplet's online flag; in that case the file is not written and a message is shown.
  if (online) { 
  	set_msg("Can not save the file.");
  	return;
  }

  // Refuses while a message is showing, which stops the same save from repeating.
  if (msg_disp_cnt > 0) return;

  String[] output = new String[lapidx+1];
  long ps = 0, cs = 0;
  // 先頭行は 0, 以降の行は 1 つ前のラップ
  for (int i = 0;i <= lapidx;i++){
  	output[i] = (get_time_str(cs) + ",,#(+ " + get_time_str(cs - ps) + ")");
    ps = cs;
  	cs = conv_n2f(lap[i]);
  }
  saveStrings(log_filename, output );
  set_msg(log_filename + " saved.");
}

public void draw_msg(){
  if (msg_disp_cnt > 0){
    fill(255);
    stroke(128);
    strokeWeight(2);
    int x = width / 2, y = height / 2;
    int w = width * 4 / 5;
    // The box is centred and 4/5 of the window wide; with fpsv 24 it stays 72 frames.
    int h = fsize[1] * 4;
    rect(x - w/2, y - h/2, w, h);
    drawText(msg, x, y, 1, false);
    msg_disp_cnt--;
  }
}

public void set_msg(String msg){
  msg_disp_cnt = 3 * fpsv;
  this.msg = msg;
}

public void drawFpsBar(float fps, float fpst, int x, int y, int fmax){
	// This reduces to fmax, so the green bar is always fmax long. The red bar scales the measured
	// rate, e.g. 22.5 of 24 over 100 px gives 93.75 px.
	float xfr = fpst * fmax / fpst;
	float xf = fps * fmax / fpst;

	noSmooth();
	noStroke();
	fill(0, 255, 0);
	rect(x, y, xfr, 8);	// 設定レート
	fill(255, 0, 0);
	rect(x, y + 4, xf, 4);	// 実測レート
}

  static public void main(String[] args) {
    // Starts the sketch by class name with a light grey frame background.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "m256_stopwatch_p5" });
  }
}
