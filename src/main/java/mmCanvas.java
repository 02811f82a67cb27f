/*
 * Runs a maze chase game on a MIDP canvas. A thread started by the constructor ticks about every
 * 50 ms, advances whichever mode `state` selects, draws into the offscreen `buf`, and requests a
 * repaint; paint copies `buf` to the screen, centred. The maze exists twice: as the `map` cell
 * array (31 columns by 30 rows, 4 pixels per cell), which movement and eating consult, and as the
 * `mazebuf` image, where eaten items are painted black. Key presses only record a wanted
 * direction, which player movement applies at the next cell boundary. pause and resume swap the
 * start and pause commands and freeze or restore the mode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class mmCanvas extends Canvas implements Runnable {

  int idx, slideX, slideGhost;
  int seed = 1;

  /**
   * Mode 9 and any unlisted value reach the default branch in run, so nothing moves but the screen
   * is still repainted.
   */
  int  state = 0; //0: normal, 2: next level, 3: killed pacdude, 4: game over, 9: pause, 10: intro

  long now, nextTime;

  /**
   * `buf` is the w×h frame that paint shows, with its bottom 9 rows used as a status line for
   * score, lives and level. `mazebuf` holds either the maze with eaten items blacked out or the
   * intro screen.
   */
  Image maze, buf, mazebuf, imgs[] = new Image[27];
  Graphics bufG, mazeG;
  Command startCommand, pauseCommand;

  //mobiles

  int pX, pY, pDir, pLook, pCount, pState, mX, mY, wantDir, dots, lives, level, eatCount;

  /**
   * Ghost states: 0 paces inside the house, 1 moves vertically through the door, 2 chases, 3 flees
   * slowly, 4 returns to the door at speed 4.
   */
  int gX[] = new int[3], gY[] = new int[3], gDir[] = new int[3], gState[] = new int[3], gCount[] = new int[3], gLook[] = new int[3];

  /**
   * Up to four floating score images; sCount counts ticks left to show, and 0 marks a free slot.
   */
  int sLook[] = new int[4], sX[] = new int[4], sY[] = new int[4], sCount[] = new int[4];

  //screen res and related

  int w, h, centX, centY, counter = 0, oldState, speed, targetX, targetY, bestVal, bestDir, randomness;

  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  char[] scoreChars = new char[6], levelChars = new char[2];
  int fontH, fontW, levelW;

  String[] introTexts = {"Kim Example presents", "The Bad Guys:", "Bill", "Paul", "Steve"};

  String dummyScore = "00000"; //for computing fontW
  String dummyLevel = "00"; //for computing levelW

  //maze stuff

  final int dx[] = {0, 0, 0, -1, 1};
  /**
   * Direction codes shared by wantDir, pDir, gDir, dx, dy and dPos: 0 none, 1 up, 2 down, 3 left,
   * 4 right.
   */
  final int dy[] = {0, -1, 1, 0, 0};
  /**
   * Per-image draw offsets, indexed by the same number as imgs, so each sprite is drawn around its
   * logical pixel position.
   */
  final int offsX[] = {-6, -6, -6, -6, -6, -6, -6, -6, -6, -6, -6, -6, -6, -5, -6, -6, -6, -7, -7, -7, -7};
  final int offsY[] = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, 0, -2, -2, -2, 0, 0, 0, 0};
  /**
   * Indexed by level&3 for the bonus and by eatCount for ghosts; the value is added to score digit
   * 3.
   */
  final int bonuses[] = {8, 1, 2, 4};
  /**
   * Cell-index step for each direction code; a row is 31 cells wide.
   */
  final int dPos[] = {0, -31, 31, -1, 1};

  /**
   * Eating sets bit 4 on the cell (a dot becomes 5, a ball 6), so resetMap's mask of 11 clears
   * that bit and restores every dot and ball. A level ends once 244 of them have been eaten.
   */
  int map[] = { //1 = dot, 2 = ball, 4 = bonus, 8 = wall
  8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 2, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 2, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 0, 8, 8, 0, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 0, 8, 8, 0, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 0,
  0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8,
  8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 1, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 2, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 2, 8, 8, 8,
  8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8,
  8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8,
  8, 8, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 1, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8,
  8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8,
  8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};

 Thread runner;

  /**
   * Offset that centres the at most 112×133 play area on a larger screen.
   */
  int x0,y0;
  
  public mmCanvas(Command startCmd, Command pauseCmd) {
    startCommand = startCmd;
    pauseCommand = pauseCmd;

    try {
      maze = Image.createImage("/pics/pacmaze.png");
      for (idx=0;idx<27;idx++) imgs[idx] = Image.createImage("/pics/img"+idx+".png");
    }catch(IOException e){}

    w = this.getWidth();
    h = this.getHeight();
    centX    = w/2;
    centY    = h/2;

    // Caps w and h, so everything after this works on the capped size while paint still uses the
    // real canvas size.
    if (w > 112) {x0 = (w-112)/2; w = 112;}
    if (h > 133) {y0 = (h-133)/2; h = 133;}

    buf    = Image.createImage(w,h);
    mazebuf    = Image.createImage(112,124);
    bufG = buf.getGraphics();
    mazeG = mazebuf.getGraphics();
    bufG.setColor(0, 0, 0);
    bufG.fillRect(0,0,w,h);

    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // Uses the medium font unless its height minus one exceeds 10; in that case it uses the small
    // font, with fontH capped at 11.
    fontH = font.getHeight()-1;
    if (fontH > 10) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontH = font.getHeight()-1;
      if (fontH > 11) fontH=11;
    }

    bufG.setFont(font);
    mazeG.setFont(font);

    // Pixel widths of five score digits and two level digits, used to lay out the status line.
    fontW = font.stringWidth(dummyScore);
    levelW = font.stringWidth(dummyLevel);
    prepareIntro();

    runner = new Thread(this); //start the thread
    runner.start();
  }

  /**
   * Only records the request; run applies it when the player is aligned to a cell and the target
   * cell is not a wall.
   */
  protected void keyPressed(int keyCode) {
    switch(getGameAction(keyCode)) {
      case Canvas.LEFT: wantDir = 3; break;
      case Canvas.RIGHT: wantDir = 4; break;
      case Canvas.UP: wantDir = 1; break;
      case Canvas.DOWN: wantDir = 2; break;
      default: break;
    }
  }

   public void paint(Graphics g) {
    // Clears the whole canvas only when the clip reaches outside the buffer area; otherwise the
    // buffer image covers the whole clip.
    if (g.getClipX() < x0 || g.getClipWidth() > w || g.getClipY() < y0 || g.getClipHeight() > h) {
      g.setColor(0x0); g.fillRect(0, 0, this.getWidth(), this.getHeight());} //only fill when more than the buf area is updated
    g.drawImage(buf, x0, y0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Keeps the current mode so resume can restore it.
   */
  public void pause() {
    oldState = state;
    state = 9;
    removeCommand(pauseCommand);
    addCommand(startCommand);
  }

  /**
   * Draws the intro background into mazebuf. Setting oldState to 10 makes the next resume start a
   * new game.
   */
  public void prepareIntro() {
    mazeG.setColor(0, 0, 0);
    mazeG.fillRect(0,0,w, h-9);
    mazeG.drawImage(imgs[25], (w-96)/2, 11, Graphics.TOP | Graphics.LEFT);
    mazeG.setColor(255, 255, 255);
    mazeG.drawString(introTexts[0], (w-font.stringWidth(introTexts[0]))/2, 0, Graphics.TOP | Graphics.LEFT);
    mazeG.drawString(introTexts[1], (w-font.stringWidth(introTexts[1]))/2, 35, Graphics.TOP | Graphics.LEFT);
    bufG.setClip(0,0,w, h-9);
    state = 10;
    oldState = 10;
    counter = 0;
    removeCommand(pauseCommand);
    addCommand(startCommand);
  }

  /**
   * Multiplicative congruential step modulo 30269: from seed 1 it yields 171, 29241, then 5826.
   */
  public int randi() {
    seed = (seed*171)%30269;
    return seed;
  }

  public void resetGame() {
    removeCommand(startCommand);
    addCommand(pauseCommand);
    for (idx=0;idx<6;idx++) {scoreChars[idx]='0';}
    lives=2;
    level=1;
    resetMap();
  }

  public void resetMap() {
    bufG.setClip(0,0,w, h);
    bufG.setColor(0, 0, 0);
    // Example: an eaten dot, 5, becomes 1 again; a taken bonus, 0, stays 0; walls, 8, are kept.
    for (idx=0;idx<930;idx++) {map[idx] &= 11;}
    dots=0;
    mazeG.drawImage(maze,0,0, Graphics.TOP | Graphics.LEFT);
    bufG.fillRect(0,h-9, w, 9);
    for (idx=0;idx<lives;idx++) {bufG.drawImage(imgs[5], 8+fontW+10*idx, h-8, Graphics.TOP | Graphics.LEFT);}
    bufG.setColor(255, 255, 255);
    // Shows level modulo 100 as two digits.
    levelChars[1]=(char) ('0'+level%10);
    levelChars[0]=(char) ('0'+(level/10)%10);
    bufG.drawChars(levelChars, 0,2, w-levelW, h-fontH, Graphics.TOP | Graphics.LEFT);
    bufG.drawImage(imgs[21+((3+level)&3)], w-levelW-10, h-8, Graphics.TOP | Graphics.LEFT);
    resetMobiles();
  }

  public void resetMobiles() {
    state = 0;
    counter=0;
    // Player starts at pixel (58,92) and waits 20 ticks in pState 0 before moving.
    pX=58;pY=92;pLook=4;
    wantDir=0;
    pDir=0;pState=0;pCount=20;
    for (idx=0;idx<4;idx++) {sCount[idx]=0;}
    // Ghosts start in the house at x 50, 58 and 66, with release countdowns of 30, 60 and 90
    // ticks.
    for (idx=0;idx<3;idx++) {gLook[idx]=8+idx;gY[idx]=56;gX[idx]=50+8*idx;gDir[idx]=3+(randi()&1);gCount[idx]=30+30*idx;gState[idx]=0;}
    // Removes an uneaten bonus from both the map and the maze image.
    if (map[541]+map[542]>0) {
	map[541]=0;map[542]=0;mazeG.setColor(0, 0, 0); mazeG.fillRect(50,66,12,8);
    }
  }

  public void resume() {
    state = oldState;
    // Resuming from the intro or game-over screen starts a fresh game.
    if (oldState == 10) resetGame();
    removeCommand(startCommand);
    addCommand(pauseCommand);
  }

  public void run() {
    int cell,n,s;

    for (;;) {
      
      now = System.currentTimeMillis();
      // Sleeps until 50 ms after the previous tick, but always for at least 15 ms.
      if (nextTime < now+15) nextTime = now+15; 
      try { Thread.sleep(nextTime-now); } catch(Exception e) { }
      nextTime = System.currentTimeMillis()+50;
      counter++;

      switch (state) {

    case 0:
      // A bonus appears in two cells every 256 ticks.
      if ((counter&255) == 255) {
	  map[541]=4;map[542]=4;
	  mazeG.drawImage(imgs[21+((3+level)&3)],53,66, Graphics.TOP | Graphics.LEFT);
      }
      pCount--;
      switch (pState) {
        // After the countdown, shifts x from 58 to 56 so it is a multiple of 4 and starts moving
        // left.
        case 0: if (pCount<0) {pState=1;pX=56;wantDir=3;
	mazeG.setColor(0, 0, 0); mazeG.fillRect(39,67,34,6);
	} break;
        // The sum is 0 only when both coordinates are multiples of 4, that is at a cell boundary.
        case 1: switch((pX&3) + (pY&3)) {

                  case 0: cell = (pX>>2)+31*(pY>>2);
                          // Takes the wanted direction if it is open; otherwise stops when the
                          // current direction is blocked.
                          if (map[cell+dPos[wantDir]]<8) pDir = wantDir; else if (map[cell+dPos[pDir]] > 7) {pDir = 0;}
                          mazeG.setColor(0, 0, 0);
                          // A dot adds 1 to the last score digit; a ball adds 1 to the digit
                          // before it.
                          if (map[cell]==1) {dots++;scoreChars[5]++;map[cell]=5;mazeG.fillRect(pX-4,pY,4,4);} else
                          if (map[cell]==2) {dots++;scoreChars[4]++;map[cell]=6;mazeG.fillRect(pX-4,pY,4,4);pCount=100;eatCount=0;
                            for (n=0;n<3;n++) {if (gState[n]==2) {gState[n]=3;gLook[n]=11;}}
                          } else
                          if (map[cell]==4) {scoreChars[3]+=bonuses[level&3];map[cell]=0;map[cell-1]=0;map[cell+1]=0;
                            mazeG.fillRect(pX-12,pY-2,20,8);
                            // Takes the first slot whose counter is zero.
                            for (s=0;sCount[s]>0;s++);sLook[s]=17+(level&3);sCount[s]=20;sX[s]=pX;sY[s]=pY;
                          }
                          cell+=dPos[pDir];

                  // Aligned ticks fall through here, so the player moves 2 pixels on every tick. x
                  // wraps at 120 for the side tunnel.
                  default: pX+=2*dx[pDir];pY+=2*dy[pDir];
                           if (pX<0) pX+=120; else if (pX>119) pX-=120;
                           // Example: left (3) gives image 4 or 5, alternating on each tick.
                           if (pDir>0) pLook = pDir*2-2+(counter&1);
                           // pCount now times the 45-tick level-end animation in state 2.
                           if (dots == 244) {state = 2;pCount=45;}
                           break;
                }
        break;
      }
      for (n=0;n<3;n++) { //mobile mobiles
        switch (gState[n]) {
          // Steps x by -2 for direction 3 or +2 for 4. Example: x 50 going left reaches 48, is
          // pushed back to 52, and turns right (7-3=4).
          case 0: gX[n]+=4*gDir[n]-14;if (gX[n]<50 || gX[n]>66) {gX[n]-=8*gDir[n]-28;gDir[n]=7-gDir[n];}
                  // Leaves the house only from the centre column, x 58.
                  gCount[n]--;if (gCount[n]<0 && gX[n]==58) {gState[n]=1;gDir[n]=1;}
                  break;
          // Direction 1 moves up 2 pixels, 2 moves down 2 pixels.
          case 1: gY[n]+=4*gDir[n]-6;
                  // At the door row, takes a sideways direction from pDir's parity and steps off
                  // the door column.
                  if (gY[n]==44) {gState[n]=2; gDir[n]=3+(pDir&1);gX[n]+=4*gDir[n]-14;}
                  else if (gY[n]==56) {gCount[n]=30;gLook[n]=8+n;gDir[n] = 3+(counter&1);gState[n]=0;}
                  break;

          case 2:
          case 3:
          case 4: if (gState[n]==2) {speed=2;targetX = pX;targetY=pY;randomness=15;}
                  else if (gState[n]==3) {speed=1;targetX = 2*gX[n] - pX;targetY=2*gY[n] - pY;randomness=0;
                    if (pCount<20) gLook[n]=11+(counter&1); else gLook[n]=11;
                  }
                  else {speed=4;targetX=58;targetY=44;}
                  // At a cell boundary, each open neighbour that is not a reversal scores 50. One
                  // that moves toward the target scores 50+(randi()&randomness)+1. Ties keep the
                  // earlier of up, down, left, right.
                  if ((gX[n]&3) + (gY[n]&3) == 0) {bestVal = 0;bestDir=0;
                    int cellG = (gX[n]>>2)+31*(gY[n]>>2);
                    if (map[cellG-31]<8 && gDir[n]!=2) {bestVal=50;bestDir=1;if (targetY<gY[n]) bestVal+=(randi()&randomness)+1;}
                    if (map[cellG+31]<8 && gDir[n]!=1) {int val=50;if (targetY>gY[n]) val+=(randi()&randomness)+1;if (val>bestVal) {bestDir=2;bestVal=val;}}
                    if (map[cellG-1]<8 && gDir[n]!=4) {int val=50;if (targetX<gX[n]) val+=(randi()&randomness)+1;if (val>bestVal) {bestDir=3;bestVal=val;}}
                    if (map[cellG+1]<8 && gDir[n]!=3) {int val=50;if (targetX>gX[n]) val+=(randi()&randomness)+1;if (val>bestVal) bestDir=4;}
                    gDir[n]=bestDir;
                    // The switch back to chasing happens only here at a boundary, so speed 2
                    // starts from an aligned position.
                    if (gState[n]==3 && pCount<0) {gState[n]=2;gLook[n]=8+n;speed=2;}
                    else if (gState[n]==4 && gY[n] == 44 && (gX[n] == 56 || gX[n] == 60)) {gX[n] = 58;gState[n]=1;gDir[n]=2;}
                  }
                  gX[n]+=speed*dx[gDir[n]];gY[n]+=speed*dy[gDir[n]];
                  if (gX[n]<0) gX[n]+=120; else if (gX[n]>119) gX[n]-=120;
                  // A hit means both axes are within 4 pixels.
                  if (gX[n]<pX+5 && gX[n]>pX-5 && gY[n]<pY+5 && gY[n]>pY-5) {
                    // Snapping to a multiple of 4 keeps speed-4 steps landing on cell boundaries.
                    if (gState[n]==3) {gLook[n]=13;gState[n]=4;gX[n]&=252;gY[n]&=252;eatCount++;scoreChars[3]+=bonuses[eatCount];
                      for (s=0;sCount[s]>0;s++);sLook[s]=17+eatCount;sCount[s]=20;sX[s]=pX;sY[s]=pY;
                    }
                    else if (gState[n]==2) {state = 3; counter=-1;}
                  }
                  break;
        }
      }

      bufG.setClip(0,0,w, h-9);
// On narrow screens, scrolls the maze to centre the player, clamped so the maze edge never leaves
// the view.
if (w<112) {
      mX = centX - pX;
      if (mX>0) mX = 0; else if (mX<w-112) mX = w-112;
}
if (h<133) {
      mY = centY - pY;
      if (mY>0) mY = 0; else if (mY<h-133) mY = h-133;
}
     bufG.drawImage(mazebuf, mX,mY, Graphics.TOP | Graphics.LEFT);
     for (n=0;n<4;n++) {if (sCount[n]>0) {sCount[n]--;bufG.drawImage(imgs[sLook[n]], sX[n]+mX+offsX[sLook[n]], sY[n]+mY+offsY[sLook[n]], Graphics.TOP | Graphics.LEFT);}}
      bufG.drawImage(imgs[pLook], pX+mX+offsX[pLook], pY+mY+offsY[pLook], Graphics.TOP | Graphics.LEFT);
      for (n=0;n<3;n++) {bufG.drawImage(imgs[gLook[n]], gX[n]+mX+offsX[gLook[n]], gY[n]+mY+offsY[gLook[n]], Graphics.TOP | Graphics.LEFT);}
     bufG.setClip(0,0,w, h);
      // Carries score digits from right to left, one overflow per digit per tick.
      for (n=5;n>0;n--) {if (scoreChars[n]>'9') {scoreChars[n]-=10;scoreChars[n-1]++;}}
     // The score text is redrawn every other tick.
     if ((counter&1) == 0) {
     bufG.setColor(0, 0, 0);
     bufG.fillRect(1,h-9, fontW, 9);
     bufG.setColor(255, 255, 255);
     bufG.drawChars(scoreChars, 1,5, 1, h-fontH, Graphics.TOP | Graphics.LEFT);
     }

      break;

case 2:
  // Toggles the player image's low bit for the blinking level-end animation.
  pLook = (pLook&254)|(pCount--&1);
  bufG.drawImage(imgs[pLook], pX+mX+offsX[pLook], pY+mY+offsY[pLook], Graphics.TOP | Graphics.LEFT);
  // Adds 1 to score digit 2 on level completion.
  if (pCount==0) {level++;scoreChars[2]++;resetMap();}
  break;

case 3:

  bufG.setClip(0,0,w, h-9);
  bufG.drawImage(mazebuf, mX,mY, Graphics.TOP | Graphics.LEFT);
 // Death animation uses images 14, 15 and 16 for two ticks each.
 if (counter < 6) {pLook=14+counter/2;bufG.drawImage(imgs[pLook], pX+mX+offsX[pLook], pY+mY+offsY[pLook], Graphics.TOP | Graphics.LEFT);}
  if (counter > 30) {
    lives--;
    // Lives start at 2, so the third death ends the game.
    if (lives<0) {
      bufG.drawImage(imgs[26], (w-54)/2, h/2 - 5, Graphics.TOP | Graphics.LEFT);
      state=4;
    }
    else {
      bufG.setClip(0,0,w, h);
      bufG.setColor(0, 0, 0);
      // Erases the life icon that lives now indexes. Example: from 2 lives to 1, the icon at x
      // 8+fontW+10 goes.
      bufG.fillRect(8+fontW+10*lives, h-8,8,8);
      resetMobiles();
    }
  }

  break;

case 4:
  // counter keeps counting from the death, so game over shows until it passes 70.
  if (counter>70) {prepareIntro();}
  break;

case 10:

  bufG.drawImage(mazebuf, 0,0, Graphics.TOP | Graphics.LEFT);
  // Each ghost slides in over 64 ticks; at step 63 it is stamped into mazebuf beside its label.
  // After three ghosts the intro restarts.
  slideX=counter&63;
  slideGhost=counter/64;
  if (slideGhost<3) {bufG.drawImage(imgs[8+slideGhost], slideX+w/2-64, 49+11*slideGhost, Graphics.TOP | Graphics.LEFT);
    if (slideX==63) {mazeG.drawImage(imgs[8+slideGhost], slideX+w/2-64, 49+11*slideGhost, Graphics.TOP | Graphics.LEFT);mazeG.drawString(introTexts[2+slideGhost], w/2+10, 46+11*slideGhost, Graphics.TOP | Graphics.LEFT);}
  }
  else if (slideX==63) prepareIntro();
  
  // Bit 5 of counter reverses the bottom animation every 32 ticks, moving it 2 pixels per tick.
  if ((counter&32) == 0) {bufG.drawImage(imgs[6+(counter&1)], w/2-36+2*(counter&31), h-17, Graphics.TOP | Graphics.LEFT);}
  else {bufG.drawImage(imgs[4+(counter&1)], w/2+28-2*(counter&31), h-17, Graphics.TOP | Graphics.LEFT);}

  break;

default:
  break;
      }
      // Repaints only the buffer area.
      repaint(x0, y0,w, h);
      serviceRepaints();
    }
  }
}
