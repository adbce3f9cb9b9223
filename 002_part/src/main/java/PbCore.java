/*
 * Runs a two-player pebble-flicking game on a MIDP Canvas, with the player's white balls against
 * computer-controlled red balls, and draws every screen around it. showNotify reads the best stage
 * from a record store, builds the ball array and starts a thread. That thread waits until the
 * canvas is shown, loads the images, then loops about every 90 ms: outside play it only repaints,
 * and in play it steps the turn through aiming, charging, the shot animation, bonus display and
 * the computer's reply. Key callbacks and soft commands change screens only through
 * updateCommands, which swaps the two commands and sets nState. nState, nMode and the ball array
 * are shared by the key callbacks, the game thread and paint.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The canvas is the drawing surface, the command listener and the thread body at once, so every
 * screen and turn transition lives in this one object.
 */
public class PbCore extends Canvas implements Runnable, CommandListener {
	// 시스템 상태
	public static final int STATE_INIT    = 0;
	public static final int STATE_LOAD    = 1;
	public static final int STATE_TITLE   = 2;
	public static final int STATE_MENU    = 3;
	public static final int STATE_SUBMENU = 4;
	public static final int STATE_GAME    = 5;
	public static final int STATE_PAUSE   = 6;
	public static final int STATE_SCORE   = 7;
	public static final int STATE_HELP    = 8;
	public static final int STATE_EXIT    = 9;
	/**
	 * Never kept in nState: updateCommands replaces it with nPrevState, the screen that was left
	 * for a confirmation dialog.
	 */
	public static final int STATE_PREV    = 10; // 전 단계로
	/**
	 * Confirmation shown when Title is chosen during play; YES goes to the title and NO returns to
	 * the game.
	 */
	public static final int STATE_TITLE_Q = 11; // 타이틀로?
	
	// 게임 모드
	private static final int MODE_SELECT = 0; // 공 선택
	/**
	 * Sub-modes read only while nState is STATE_GAME; the thread moves them SELECT, DIRECT, POWER,
	 * SHOT, BONUS, AI and back to SELECT, and a shot that decides the stage leaves WIN, LOSE, TIE
	 * or ALLWIN set instead.
	 */
	private static final int MODE_DIRECT = 1; // 방향 결정
	private static final int MODE_POWER  = 2; // 파워 결정
	private static final int MODE_SHOT   = 3; // 발사
	private static final int MODE_BONUS  = 4; // 보너스
	private static final int MODE_AI     = 5; // 적 AI 처리
	private static final int MODE_WIN    = 6; // 승리
	private static final int MODE_LOSE   = 7; // 패배
	private static final int MODE_TIE    = 8; // 무승부
	private static final int MODE_ALLWIN = 9; // 전승
	
	// 게임 타입
	private static final int TYPE_NORMAL   = 0;
	/**
	 * From stage 2 on, initStage only relocates white balls with setLocate in this type, while
	 * TYPE_NORMAL re-sets each one with its current positive weight or with 1.
	 */
	private static final int TYPE_HARDCORE = 1;
	
	/**
	 * Board bounds for checkOut: a ball centre with x outside 2..110 or y outside 8..103 is off
	 * the board and gets weight 0.
	 */
	private static final int LIMIT_LEFT  = 2;
	private static final int LIMIT_RIGHT = 110;
	private static final int LIMIT_UP    = 8;
	private static final int LIMIT_DOWN  = 103;
	/**
	 * Turn time limit in addTimer ticks; drawTimer shows nTimer/2, so a full bar is 92 pixels
	 * wide.
	 */
	private static final int LIMIT_TIMER = 184;
	/**
	 * Ceiling for both the charged power and the computer's computed power; drawPower fills at
	 * most 89 pixels upward.
	 */
	private static final int LIMIT_POWER = 89;
	
	private static final int MENU_CNT  = 4;
	/**
	 * Slot layout of the ball array: 0-7 are white, 8-15 are red, 16 is the bonus that adds a
	 * white ball, and 17 is the bonus that raises the shooter's weight.
	 */
	private static final int BALL_CNT  = 18;
	private static final int BALL_TCNT = 8;
	private static final int BALL_2CNT = BALL_CNT - 2;
	
	/**
	 * Negative codes are the arrow and select keys; digit keys are read as keyCode - '0' while
	 * choosing a ball.
	 */
	private static final int VK_UP    = -1;
	private static final int VK_LEFT  = -3;
	private static final int VK_RIGHT = -4;
	private static final int VK_DOWN  = -2;
	private static final int VK_OK    = -5;
	private static final int VK_SOFT1 = 21;
	private static final int VK_SOFT2 = 22;
	
	private static final int CLR_WHITE = 0xffffff;
	private static final int CLR_LGRAY = 0xABABAB;
	private static final int CLR_DGRAY = 0x545454;
	private static final int CLR_BLACK = 0x000000;
	
	private Font fntFont;
	/**
	 * Recounted from weights after each shot and each stage setup; shown in the status bar.
	 */
	private int   nRedCnt;               // 남은 적 공 수
	private int   nWhiteCnt;             // 남은 자신 공 수
	
	/**
	 * Written by updateCommands from both the UI callbacks and the game thread, and read by paint
	 * to choose the screen.
	 */
	public int   nState = STATE_INIT;  // 현재 상태 코드값
	private int   nMode;                 // 게임 모드
	private int   nSelectIndex;          // 선택된 공 인덱스
	/**
	 * Counts addTimer calls in the current turn and is reset when the computer finishes its reply.
	 */
	private int   nTimer = 0;            // 시간
	private int   nType = TYPE_NORMAL; // 게임 타입

	private int   nStage;                // 스테이지
	private Ball[] ball;                 // 공
	private int   nScore;                // 점수
	/**
	 * Three entries, each -1 or a white-ball index that drawBonus animates: 0 for a ball added by
	 * createBall, 1 for a ball made heavier by slot 17, and 2 for a ball whose successAttack
	 * returned true.
	 */
	private int[] nBonusIndex;
	/**
	 * Set whenever an nBonusIndex entry is filled; while true, MODE_BONUS keeps repainting the
	 * highlighted balls.
	 */
	private boolean bBonus;

	private Random rnd;
	private int   nAim;                  // 에임(조준 방향)
	/**
	 * Degrees added to nAim per tick while an arrow is held. A press sets it to -1 or 1, and the
	 * thread then grows its size by 2 per tick up to 15, e.g. 1, 3, 5 ... 15.
	 */
	private int   nAimGap;               // 에임 간격
	private int   nPower;                // 파워 게이지
	/**
	 * The player's power from the last turn, drawn as a marker line beside the gauge.
	 */
	private int   nPowerPrev;            // 이전 발사의 파워
	private boolean bKeyPress;           // 키 눌림 상태 확인
	private int   nKeyCode;              // 눌려진 키코드값

	/**
	 * Highest stage cleared, stored as decimal text in record 1 of the "Pebble" store.
	 */
	private int   nHighStage    = 0;     // 최고 스테이지
	private int   nMenuIndex    = 0;     // 메뉴인덱스
	/**
	 * Screen to return to when a YES/NO dialog is cancelled.
	 */
	private int   nPrevState    = 0;     // 이전 상태
	/**
	 * Two-frame toggle flipped by drawLoad, drawMenu and drawHelp to animate cursors, arrows and
	 * the loading picture.
	 */
	private int   nImageState   = 0;     // 이미지 전환
	private int   nHelpIndex    = 0;     // 도움말 컨텐츠 인덱스
	private boolean bSndOff     = false; // 사운드 OFF?

	public RecordStore recordStore = null;
	
	private static final int LIMIT_STAGE = 13;
	/**
	 * Row nStage-1 gives the weights of the eight red balls, so nStage must stay within 1..13. For
	 * example, stage 6 uses {1,1,1,1,1,2,3,1}, which makes the seventh red ball weight 3.
	 */
	private static final int[][] weight = {
		{1, 1, 1, 1, 1, 1, 1, 1},
		{1, 1, 1, 1, 1, 2, 2, 1},
		{1, 2, 2, 1, 1, 2, 2, 1},
		{2, 2, 2, 2, 1, 2, 2, 1},
		{2, 2, 2, 2, 2, 2, 2, 2},
		{1, 1, 1, 1, 1, 2, 3, 1},
		{1, 1, 1, 1, 1, 3, 3, 1},
		{1, 2, 2, 1, 1, 3, 3, 1},
		{2, 2, 2, 2, 2, 3, 3, 1},
		{2, 2, 2, 2, 2, 3, 3, 1},
		{2, 2, 2, 2, 2, 3, 3, 2},
		{2, 3, 3, 2, 2, 3, 3, 2},
		{3, 3, 3, 3, 3, 3, 3, 3},
	};
	
	
	private Pebble app;
	Thread th;
	private int nThreadID = 0;

	
	// Commands
	private Command cmdStart   = new Command("Menu", Command.OK, 1);
	private Command cmdExit    = new Command("Exit", Command.OK, 11);
	private Command cmdTitle   = new Command("Title", Command.OK, 10);
	private Command cmdPause   = new Command("Pause", Command.OK, 0);
	private Command cmdRestart = new Command("Resume", Command.OK, 0);
	private Command cmdOk      = new Command("YES", Command.OK, 1);
	private Command cmdCancel  = new Command("NO", Command.OK, 9);
	private Command cmdPlay    = new Command("Start", Command.OK, 0);
	
	/**
	 * Left and right soft commands chosen by updateCommands before they are added to the canvas.
	 */
	private Command[] cmd = new Command[2]; // left, right command
	
	/**
	 * Shows "STAGE n" over a new stage until the first key press in play.
	 */
	private boolean stage_logo = false;
	private Image imgLoad1 = null;
	private Image imgLoad2 = null;
	private Image imgTitle, imgBoard, imgFont;
	private Image imgR0_0_0, imgR0_0_1, imgR0_1_0, imgR0_1_1, imgR0_2_0, imgR0_2_1;
	private Image imgR1_0_0, imgR1_0_1, imgR1_1_0, imgR1_1_1, imgR1_2_0, imgR1_2_1;
	private Image imgR2_0, imgR2_1;
	private Image imgR3_0, imgR3_1;
	private Image imgB0, imgB1;
	private Image imgHelpArrow;
	private Image imgLogo;
	private Image imgSndOff;
	/**
	 * Grows on each loading frame; the progress bar is full once it reaches 20.
	 */
	private int   nProgress = 0;
	/**
	 * Cycles 0, 1, 2, and "PRESS ANY KEY" is drawn on two frames out of three to make it blink.
	 */
	private int   press_blink = 0;
	
	
	/**
	 * Only keeps the MIDlet; fonts, data, balls and the thread are set up in showNotify, the first
	 * time the canvas becomes visible.
	 */
	public PbCore(Pebble app) {
		this.app = app;

	}
	
	/**
	 * 일시정지
	 */
	public void doPause() {
		// Pausing only makes sense during play; on other screens the call does nothing.
		if (nState == STATE_GAME) {
			updateCommands(STATE_PAUSE);
		}
	}
	
	/**
	 * showNotify
	 */
	protected void showNotify() {
		// The null check makes setup and thread start happen once; later showNotify calls after
		// the canvas was hidden do nothing.
		if (th == null) {
			fntFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			loadData();
			initGame();
			setCommandListener(this);
			
			// Thread 생성 및 기동
			th = new Thread(this);
			th.start();
		}
	}
	
	/**
	 * 키이벤트 처리
	 * @param keyCode
	 */
	protected void keyPressed(int keyCode) {
		// Star is ignored on every screen before any state handling.
		if (keyCode == Canvas.KEY_STAR) { // * 키는 무시
			return; // No Sound ^_^!
		}
	
		switch (nState) {
		case STATE_TITLE:
			// Any key on the title opens the menu.
			updateCommands(STATE_MENU);
			break;
		case STATE_MENU:
			if (keyCode == VK_OK) {
				if (nMenuIndex == 0) {
					updateCommands(STATE_SUBMENU);
					// Starts the mode choice on NORMAL, since the submenu reuses nMenuIndex for
					// its two rows.
					nMenuIndex = 0;
				} else if (nMenuIndex == 1) {
					updateCommands(STATE_HELP);
				} else if (nMenuIndex == 2) {
					updateCommands(STATE_SCORE);
				} else if (nMenuIndex == 3) {
					updateCommands(STATE_EXIT);
				}
			} else if (keyCode == VK_DOWN) {
				if (nMenuIndex < MENU_CNT - 1) nMenuIndex++;
			} else if (keyCode == VK_UP) {
				if (nMenuIndex > 0) nMenuIndex--;
			}
			break;
		case STATE_SUBMENU:
			if (keyCode == VK_OK) {
				// Gives slots 0-15 weight 1 before initStage, which reuses a white ball's positive
				// weight, so a new game starts from weight 1.
				for (int i=0; i<BALL_CNT-2; i++) {
					ball[i].nWeight = 1;
				}
				initStage();
				// Set after initStage, which is fine at stage 1 because initStage takes the same
				// branch there for either type.
				nType = nMenuIndex;
				updateCommands(STATE_GAME);
			} else if (keyCode == VK_DOWN) {
				if (nMenuIndex == 0) nMenuIndex = 1;
			} else if (keyCode == VK_UP) {
				if (nMenuIndex == 1) nMenuIndex = 0;
			}
			break;
		case STATE_GAME:
			// Any key in play hides the stage banner and is remembered for the thread, which reads
			// bKeyPress and nKeyCode for held arrows and power charging.
			stage_logo = false;
			bKeyPress = true;
			nKeyCode = keyCode;
			if (nMode == MODE_SELECT) {
				// Digit keys map to 1-based ball numbers, e.g. '3' gives 3 and selects ball index
				// 2; arrow codes give negative values, which selectBall rejects.
				int n = keyCode - '0';
				if (selectBall(n)) {
					nMode = MODE_DIRECT;
				}
			} else if (nMode == MODE_DIRECT) {
				if (keyCode == VK_LEFT) {
					// Only sets the direction and a step of 1; the thread grows the step and turns
					// the aim while the key stays down.
					nAimGap = -1;
				} else if (keyCode == VK_RIGHT) {
					nAimGap = 1;
				} else if (keyCode == VK_OK) {
					// Charging starts here, and keyReleased switches to MODE_SHOT when the key
					// comes up.
					nPower = 1;
					nMode = MODE_POWER;
				}
			} else if (nMode == MODE_TIE) {
				if (keyCode == VK_OK) {
					// A draw replays the same stage.
					initStage();
				}
			} else if (nMode == MODE_LOSE || nMode == MODE_ALLWIN) {
				if (keyCode == VK_OK) {
					if (nMode == MODE_LOSE) {
					}
					updateCommands(STATE_TITLE);
				}
			} else if (nMode == MODE_WIN) {
				if (keyCode == VK_OK) {
					// A win moves to the next stage; after stage 13 the mode is ALLWIN instead,
					// which returns to the title.
					nStage++;
					initStage();
				}
			}
			break;
		case STATE_SCORE:
			if (keyCode == VK_OK) {
				updateCommands(STATE_MENU);
			}
			break;
		case STATE_HELP:
			if (keyCode == VK_UP && nHelpIndex > 0) {
				nHelpIndex--;
			} else if (keyCode == VK_DOWN && nHelpIndex < 2) {
				nHelpIndex++;
			} else if (keyCode == VK_OK) {
				updateCommands(STATE_MENU);
			}
			break;
		}
	}

	/**
	 * 키이벤트 처리
	 * @param keyCode
	 */
	protected void keyRepeated(int keyCode) {
	}

	/**
	 * 키이벤트 처리
	 * @param keyCode
	 */
	protected void keyReleased(int keyCode) {
		// Releasing any key while charging fires the shot with the current nPower.
		if (nState == STATE_GAME) {
			if (nMode == MODE_POWER) {
				nMode = MODE_SHOT;
			}
		}
		// Cleared on every release, so the thread stops turning the aim or charging power.
		bKeyPress = false;
	}
	
	/**
	 * MIDlet Thread 기동
	 */
	public void run() {
		threadGame();
	}
	
	/**
	 * Thread 
	 */
	private void threadGame() {
		// Frames the bonus highlight has been shown; reset whenever a shot ends without deciding
		// the stage.
		int nBonusCounter = 0; // 보너스 표시 프레임 수

		// 화면이 보일 때까지 대기
		while (!isShown()) {
			// Image loading repaints between files, so it waits until the canvas is on screen.
			try { Thread.sleep(100); }
			catch (InterruptedException e) { }
		}
		// STATE_LOAD makes paint draw the progress screen during loading; setting STATE_INIT
		// afterwards lets the first loop pass switch to the title with its commands.
		nState = STATE_LOAD;
		loadResource();
		nState = STATE_INIT;

		while (true) {
			if (nState == STATE_GAME) {
				// 제한 시간을 넘기면 차례가 적에게 넘어간다
				if (nTimer >= LIMIT_TIMER) {
					// The timer only advances in SELECT, DIRECT and while charging in POWER, so
					// running out hands the turn to the computer and drops any charged power.
					nMode = MODE_AI;
					nTimer  = 0;
					nPower = 0;
				}
				switch (nMode) {
				case MODE_SELECT:
					// Extra wait while choosing a ball, so in this mode each tick takes about 290
					// ms instead of 90 and the time limit lasts longer.
					try { Thread.sleep(200); }
					catch (InterruptedException e) { }
					addTimer();
					repaint();
					break;
				case MODE_DIRECT:
					addTimer();
					// Aim only turns while an arrow key is held; a select press has already moved
					// the mode to POWER.
					if (bKeyPress && (nKeyCode == VK_LEFT || nKeyCode == VK_RIGHT)) {
						if (Math.abs(nAimGap) < 15) {
							nAimGap = (nAimGap > 0) ? nAimGap + 2 : nAimGap - 2;
						}
						moveAim();
					}
					repaint();
					break;
				case MODE_POWER:
					if (bKeyPress) {
						addTimer();
						// The gauge wraps: at stage 1 it goes 1, 6, 11 ... 86, then 91 is capped
						// to 89, and the next tick restarts from 0 and gives 5.
						if (nPower >= LIMIT_POWER) nPower = 0;
						nPower += 4 + nStage;
						if (nPower > LIMIT_POWER) nPower = LIMIT_POWER;
						repaint();
					}
					break;
				case MODE_SHOT:
					// shotBall animates the whole shot on this thread and returns only when every
					// ball has stopped; true means the stage was decided and nMode already holds
					// the result.
					boolean result = false;
					try {
						result = shotBall(nSelectIndex, nPower, nAim);
					} catch (Exception e) {
					}
					if (result) {
						repaint();
					} else {
						// An undecided shot always passes through MODE_BONUS, which hands over to
						// the computer at once when no bonus is pending.
						nMode = MODE_BONUS;
						nBonusCounter = 0;
						repaint();
					}
					break;
				case MODE_BONUS:
					if (bBonus) {
						repaint();
						// The highlight is repainted 11 times (the counter goes 1 to 11) before
						// the marks are cleared and the next tick moves to the computer's turn.
						if (++nBonusCounter > 10) {
							nBonusIndex[0] = -1;
							nBonusIndex[1] = -1;
							nBonusIndex[2] = -1;
							bBonus = false;
						}
					} else nMode = MODE_AI;
					break;
				case MODE_AI:
					// processAI shoots once; if that decides the stage the result mode stays,
					// otherwise a bonus ball may appear and the player chooses again.
					if (processAI()) {
						repaint();
					} else {
						createBonus();
						nMode = MODE_SELECT;
					}
					// The field nPower still holds the player's shot power here, because processAI
					// uses a local variable of the same name, so the marker shows the player's
					// last power.
					nTimer = 0;
					nPowerPrev = nPower;
					nPower = 0;
					break;
				case MODE_WIN:
				case MODE_LOSE:
				case MODE_TIE:
					repaint();
					break;
				}
			} else {
				switch (nState) {
				case STATE_INIT:
					// Done once after loading; updateCommands changes nState, so this case does
					// not run again.
					updateCommands(STATE_TITLE);
					break;
				case STATE_MENU:
				case STATE_SUBMENU:
					repaint();
					break;
				case STATE_TITLE:
				case STATE_HELP:
					repaint();
					try { Thread.sleep(200); } catch (InterruptedException e) {}
					break;
				}
			}
			
			// Base tick of every loop pass, added to the mode-specific waits above.
			try { Thread.sleep(90); }
			catch (InterruptedException e) { }
		}
	}
	
	// 대기 시간 추가 
	private void addTimer() {
		// One tick per call; turn timeout is checked against LIMIT_TIMER at the top of the game
		// loop.
		nTimer++;
		if (nTimer > 134) {
			if (nTimer % 10 == 0) {
			}
		}
	}
		
	/**
	 * 기본 정보를 로드한다.
	 * @return 성공 여부
	 */
	private boolean loadData() {
		// Defaults to 0 so a failed open or parse leaves a stage count of zero.
		nHighStage = 0;
		try {
			recordStore = RecordStore.openRecordStore("Pebble", false);
		} catch(RecordStoreNotFoundException e) {
			try {
				// On first run the store is created and seeded with "0", which becomes record 1
				// because it is the first record added to a new store, so getRecord(1) below has
				// data.
				recordStore = RecordStore.openRecordStore("Pebble", true);
				byte[] buf = "0".getBytes();
				recordStore.addRecord(buf, 0, buf.length);
			} catch (RecordStoreException e1) {
				return false;
			}
		} catch (RecordStoreException e) {
			return false;
		}
		try {
			// Any failure while reading or parsing the record returns false and leaves nHighStage
			// at 0.
			String s = new String(recordStore.getRecord(1));
			nHighStage = Integer.parseInt(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 기본 정보를 저장한다.
	 * @return 성공 여부
	 */
	private boolean saveData() {
		// Overwrites record 1 with the stage as text; if the store never opened, the exception is
		// caught and false is returned.
		String s = String.valueOf(nHighStage);
		byte[] data = s.getBytes();
		try {
			recordStore.setRecord(1, data, 0, data.length);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 화면을 출력한다.
	 * @param graphics
	 */
	protected void paint(Graphics graphics) {
		if (nState == STATE_GAME) {
			// While balls move, only the board, timer, balls and power are drawn, without the aim
			// line, ball numbers or status bar.
			if (nMode == MODE_SHOT || nMode == MODE_AI) {
				drawShot(graphics);
				return;
			} else if (nMode == MODE_BONUS) {
				// The bonus frame draws only the highlighted white balls, without redrawing the
				// board first.
				drawBonus(graphics);
				return;
			}
			drawGame(graphics);
			if (stage_logo) drawText(graphics, "STAGE " + nStage, 56, 48, 255, 51, 0);
			
			// Ball drawing leaves the clip at the board height of 111, so the clip is widened
			// again before the status bar at y 108-125 is drawn.
			graphics.setClip(0,0,120,125);
			
			graphics.setColor(255, 153, 153);
			graphics.fillRect(0,108,120,17);		
			drawText(graphics, "WH: " + nWhiteCnt, 27, 109, 0, 0, 192);
			drawText(graphics, "RED: " + nRedCnt, 85, 109, 192, 0, 0);
			
		} else if (nState == STATE_SCORE) {
			drawScore(graphics);
		} else if (nState == STATE_TITLE) {
			drawTitle(graphics);
		} else if (nState == STATE_MENU) {
			drawMenu(graphics, false);
		} else if (nState == STATE_SUBMENU) {
			drawMenu(graphics, true);
		} else if (nState == STATE_HELP) {
			drawHelp(graphics);
		} else if (nState == STATE_EXIT) {
			drawExit(graphics);
		} else if (nState == STATE_PAUSE) {
			drawPause(graphics);
		} else if (nState == STATE_LOAD) {
			drawLoad(graphics);
		} else if (nState == STATE_TITLE_Q) {
			drawTitleQ(graphics);
		}
	}

	/**
	 * 커맨드 리스너
	 */
	public void commandAction(Command command, Displayable d) {
		if (command == cmdStart) {
			updateCommands(STATE_MENU);
		} else if (command == cmdPlay) { 
			updateCommands(STATE_SUBMENU);
			nMenuIndex = 0;
		} else if(command == cmdExit) {
			// Exit on the title quits at once; everywhere else it asks first through STATE_EXIT.
			if(nState == STATE_TITLE) {
				app.destroyApp(false);
				app.notifyDestroyed();
			} else {
				updateCommands(STATE_EXIT);
			}
		} else if (command == cmdTitle) {
			if(nState == STATE_GAME) {
				updateCommands(STATE_TITLE_Q);
			} else {
				updateCommands(STATE_TITLE);
			}
		} else if (command == cmdPause) {
			updateCommands(STATE_PAUSE);
		} else if (command == cmdRestart) {
			updateCommands(STATE_GAME);
		} else if (nState == STATE_EXIT) {
			if (command == cmdOk) {
				app.destroyApp(false);
				app.notifyDestroyed();
			} else if(command == cmdCancel) {
				updateCommands(STATE_PREV);
			}
		} else if (nState == STATE_TITLE_Q) {
			if (command == cmdOk) {
				updateCommands(STATE_TITLE);
			} else if (command == cmdCancel) {
				updateCommands(STATE_PREV);
			}
		}
	}

	/**
	 * 커맨드 삭제
	 */
	private void removeAllCommands()
	{
		removeCommand(cmdStart);
		removeCommand(cmdExit);
		removeCommand(cmdTitle);
		removeCommand(cmdPause);
		removeCommand(cmdRestart);
		removeCommand(cmdOk);
		removeCommand(cmdCancel);
		removeCommand(cmdPlay);
	}

	/**
	 * 커맨드 제어
	 * @param nState
	 */
	public void updateCommands(int nState) {
		// Both slots are cleared first, and each state below fills them again.
		cmd[0] = null;
		cmd[1] = null;
		// Resolved before the checks, so cancelling a dialog reinstalls that screen's commands and
		// its side effects, such as the title resetting stage and score.
		if (nState == STATE_PREV) nState = nPrevState;
		
		if (nState == STATE_TITLE) {
			// Each return to the title restarts from stage 1 with no score.
			nStage   = 1;
			nScore   = 0;
			cmd[0] = cmdStart;
			cmd[1] = cmdExit;
		} else if (nState == STATE_MENU) {
			cmd[0] = cmdPlay;
			cmd[1] = cmdExit;
		} else if (nState == STATE_SCORE) {
			cmd[0] = cmdStart;
			cmd[1] = cmdPlay;
		} else if (nState == STATE_HELP) {
			nHelpIndex = 0;
			cmd[0] = cmdStart;
			cmd[1] = cmdPlay;
		} else if (nState == STATE_GAME) {
			cmd[0] = cmdPause;
			cmd[1] = cmdTitle;
		} else if (nState == STATE_PAUSE) {
			cmd[0] = cmdRestart;
			cmd[1] = cmdExit;
		} else if (nState == STATE_TITLE_Q) {
			// The parameter hides the field, so this.nState is the screen being left, saved for
			// NO.
			nPrevState = this.nState;
			cmd[0] = cmdOk;
			cmd[1] = cmdCancel;
		} else if (nState == STATE_EXIT) {
			nPrevState = this.nState;
			cmd[0] = cmdOk;
			cmd[1] = cmdCancel;
		} else if (nState == STATE_SUBMENU) {
			cmd[0] = cmdTitle;
			cmd[1] = cmdExit;
		} else return;
			
		removeAllCommands();
		if (cmd[0] != null) addCommand(cmd[0]);
		if (cmd[1] != null) addCommand(cmd[1]);
		this.nState = nState;
		repaint();
	}
	
	/**
	 * 각을 변경시킨다.
	 */
	private void moveAim() {
		// Keeps the aim in 0..359, e.g. 358 + 5 = 363 becomes 3, and 2 - 5 = -3 becomes 360 + (-3
		// % 360) = 357.
		nAim += nAimGap;
		if (nAim >= 360) nAim %= 360;
		else if (nAim < 0) nAim = 360 + nAim % 360;
	}
	
	/**
	 * 공을 선택한다.
	 * @param n 1부터 시작
	 * @return 선택 성공 여부
	 */
	private boolean selectBall(int n) {
		int i = n - 1;
		// Only numbers 1..8 are valid, and a ball knocked out (weight 0) cannot be chosen.
		if (n < 1 || n > BALL_TCNT) return false;
		if (ball[i].nWeight == 0) return false;
	
		nSelectIndex = i;
		// Each selection starts aiming at 270, which processAI's angle ranges map to the top edge,
		// where the red rows are.
		nAim   = 270;
		return true;
	}
	
	/**
	 * 공이 밖으로 나갔에 대한 체크를 한다.
	 * @param b
	 * @return 공이 밖으로 나갔는지에 대한 여부(true/false)
	 */
	private boolean checkOut(Ball b) {
		// Out-of-bounds also zeroes the weight, so this check removes the ball from play as a side
		// effect.
		if (b.nX < LIMIT_LEFT || b.nX > LIMIT_RIGHT || b.nY < LIMIT_UP || b.nY > LIMIT_DOWN) {
			b.nWeight = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * 자신의 공을 하나 추가한다 (빈 자리가 없으면 점수)
	 * @param nWeight
	 */
	private void createBall(int nWeight) {
		int i;
		// Looks for the first empty white slot; if all eight are in play the bonus is paid out as
		// 100 points instead.
		for (i=0; i<BALL_TCNT; i++) {
			if (!(ball[i].isValid())) break;
		}
		if (i == BALL_TCNT) {
			nScore += 100;
			return;
		}
		Ball b = ball[i];
		b.init();
		// Marks the new ball for the bonus highlight.
		nBonusIndex[0] = i;

		int x, y;
		while (true) {
			// nextInt() % 20 can be negative, so x falls in 37..75 and y in 36..74; points are
			// drawn again until no valid ball in slots 0-15 is within 141 by Maths.getDistance.
			x = 56 + (rnd.nextInt() % 20);
			y = 55 + (rnd.nextInt() % 20);
			
			int j;
			for (j=0; j<BALL_2CNT; j++) {
				if ((ball[j].isValid()) && Maths.getDistance(x, y, ball[j].nX, ball[j].nY) < 141) break;
			}
			if (j == BALL_2CNT) break;
		}
		bBonus = true;
		b.set(x, y, nWeight);
	}

	/**
	 * 보너스 공을 만든다
	 */
	private void createBonus() {
		// Draws 0..9: values 0-7 spawn nothing, 8 picks the add-ball slot and 9 the weight slot,
		// and an occupied slot is left alone.
		int n = Math.abs(rnd.nextInt()) % 10;
		if (n < 8) return;
		if (n == 8) n = BALL_2CNT;
		else n = BALL_2CNT+1;
		if (ball[n].isValid()) return;
		
		Ball b = ball[n];
		b.init();
	
		int x, y;
		while (true) {
			// x ranges 3..109 and y 9..102, both inside the checkOut bounds, and the spot must be
			// clear of every valid ball in all 18 slots.
			x = Math.abs(rnd.nextInt()) % 107 + LIMIT_LEFT + 1;
			y = Math.abs(rnd.nextInt()) % 94 + LIMIT_UP + 1;
			
			int j;
			for (j=0; j<BALL_CNT; j++) {
				if ((ball[j].isValid()) && Maths.getDistance(x, y, ball[j].nX, ball[j].nY) < 141) break;
			}
			if (j == BALL_CNT) break;
		}
		b.set(x, y, 1);
	}
	
	private void initGame() {
		// Allocates the 18 ball objects once; later stages reuse them through init and set.
		ball = new Ball[BALL_CNT];
		for (int i=0; i<BALL_CNT; i++) {
			ball[i] = new Ball();
		}
		rnd = new Random();
		nStage   = 1;
		nScore   = 0;
		nBonusIndex = new int[3];
		for (int i=0; i<3; i++) nBonusIndex[i] = -1;
		bBonus = false;
	}
	
	/**
	 * 스테이지를 초기화 한다.
	 */
	private void initStage() {
		int i, x, y;
		// Every slot is re-initialised before positions and weights are given again.
		for (i=0; i<BALL_CNT; i++) {
			ball[i].init();
		}
		
		// 공은 한 줄에 4개씩 두 줄로 배치
		if (nType == TYPE_NORMAL || (nStage == 1 && nType == TYPE_HARDCORE)) {
			for (i=0; i<BALL_TCNT; i++) {
				if (i < 4) {
					// Four columns at x = (i+1)*108/5 + 2, giving 23, 45, 66 and 88; white rows
					// sit at y 71 and 87, and red rows at 23 and 39.
					x = (i + 1) * 108 / 5 + LIMIT_LEFT;
					y = 71;
				} else {
					x = (i - 4 + 1) * 108 / 5 + LIMIT_LEFT;
					y = 87;
				}
				if (ball[i].nWeight > 0) {
					ball[i].set(x, y, ball[i].nWeight);
				} else {
					ball[i].set(x, y, 1);
				}
			}
		} else if (nType == TYPE_HARDCORE) {
			for (i=0; i<BALL_TCNT; i++) {
				if (i < 4) {
					x = (i + 1) * 108 / 5 + LIMIT_LEFT;
					y = 71;
				} else {
					x = (i - 4 + 1) * 108 / 5 + LIMIT_LEFT;
					y = 87;
				}
				ball[i].setLocate(x, y);
			}
		}
		for (i=0; i<BALL_TCNT; i++) {
			if (i < 4) {
				x = (i + 1) * 108 / 5 + LIMIT_LEFT;
				y = 23;
			} else {
				x = (i - 4 + 1) * 108 / 5 + LIMIT_LEFT;
				y = 39;
			}
			// Red slots 8-15 get the stage's weights from the table.
			ball[i+BALL_TCNT].set(x, y, weight[nStage-1][i]);
		}
	
		nWhiteCnt = 0;
		for (i=0; i<BALL_TCNT; i++) {
			if (ball[i].nWeight > 0) nWhiteCnt++;
		}
		nRedCnt = 0;
		for (i=BALL_TCNT; i<BALL_2CNT; i++) {
			if (ball[i].nWeight > 0) nRedCnt++;
		}
		// Both bonus slots start empty with weight 0.
		ball[BALL_2CNT].set(0, 0, 0);
		ball[BALL_2CNT+1].set(0, 0, 0);
	
		nMode   = MODE_SELECT;
		nTimer  = 0;
		nPower = 0;
		nPowerPrev = 0;
		for (i=0; i<3; i++) nBonusIndex[i] = -1;
		bBonus = false;
		
		stage_logo = true;
	}

	/**
	 * 발사
	 * @param index 사용공 index
	 * @param power 파워 바
	 * @param angle
	 * @return 승;패 결정 여부
	 * @throws Exception
	 */
	private boolean shotBall(int index, int power, int angle) throws Exception {
		boolean bShotFinish;
		int i, k, nNewBallWeight = 0;
		// 충돌했엇는지를 판단
		boolean[][] collision = new boolean[BALL_CNT][BALL_CNT];
		for(i=0; i<BALL_CNT; i++)
			for(k=0; k<BALL_CNT; k++)
				collision[i][k] = false;
	
		// 공의 각을 셋팅한다.
		ball[index].setMove(power, angle);
		// Scoring below applies only to the player's shots; the computer shoots with red indices.
		boolean bPlayerShot = (index < BALL_TCNT) ? true : false;
		
		while (true) {
			bShotFinish = false;
			for (i=0; i<BALL_CNT; i++) {
				Ball b = ball[i];
				// A ball that moved this frame keeps the animation loop running; the loop ends on
				// the first frame where nothing moves.
				if (b.move()) {
					if (checkOut(b)) {
						if (bPlayerShot && i >= BALL_TCNT) {
							// This check also zeroes the shooter's weight if it left the board,
							// and only a shooter still on the board earns the bonus or points.
							if (!checkOut(ball[index])) {
								// 쏜 공이 판 안에 남아 있을 때만 처리
								if (i == BALL_2CNT) { 
									// Knocking out the add-ball bonus queues a new white ball with
									// the shooter's weight, created once all balls stop.
									nNewBallWeight = ball[index].nWeight;
								} else if (i == BALL_2CNT+1) { 
									// Knocking out the weight bonus raises a weight-1 or weight-2
									// shooter by one; a shooter already at 3 earns 200 points
									// instead.
									if (ball[index].nWeight > 0 && ball[index].nWeight < 3) {
										ball[index].nWeight++;
										nBonusIndex[1] = index;
										bBonus = true;
									} else {
										nScore += 200;
									}
								} else {
									// A red ball knocked out gives 20 points, and successAttack
									// returning true also marks the shooter for the bonus display.
									nScore += 20;
									if (ball[index].successAttack()) { 
									    nBonusIndex[2] = index;
									    bBonus = true;
								    }   
								}
							}
						} else if (!bPlayerShot && i < BALL_TCNT) {
							// When the computer knocks out a white ball, successAttack runs on its
							// shooter and the result is ignored.
							ball[index].successAttack();
						}
					}
					
					bShotFinish = true;
	
					// 다른 공과의 충돌 처리
					for (k=0; k<BALL_CNT; k++) {
						if (i == k) continue;
						Ball b2 = ball[k];
						// A ball knocked out this frame, or one already gone, takes part in no
						// further collisions.
						if ((b.isValid() == false) || (b2.isValid() == false)) continue;
						if ((collision[i][k]) || (collision[k][i])) continue;
						
						// 충돌한 두 공은 한 번만 처리한다
						if (b.collide(b2)) {
							collision[i][k] = true;
							collision[k][i] = true;
						}
					}
				}
			}
			
			// 화면 갱신 후 Sleep
			repaint();
			// Forces this frame to be drawn before the next step, since the whole animation runs
			// inside one call on the game thread.
			serviceRepaints();
	
			try { Thread.sleep(1); } catch (InterruptedException e) { }
			
			if (bShotFinish == false) break;
		}
	
		// Placed after motion ends, so the free-spot search sees final positions.
		if (nNewBallWeight > 0) createBall(nNewBallWeight) ;
		
		repaint();
		
		boolean red_finish   = true;
		boolean white_finish = true;
		for (i=0; i<BALL_TCNT; i++) {
			if ((ball[i].isValid())) {
				white_finish = false; break;
			}
		}
		for (i=BALL_TCNT; i<BALL_2CNT; i++) {
			if ((ball[i].isValid())) {
				red_finish = false; break;
			}
		}
	
		nWhiteCnt = 0;
		for (i=0; i<BALL_TCNT; i++) {
			if (ball[i].nWeight > 0) nWhiteCnt++;
		}
		nRedCnt = 0;
		for (i=BALL_TCNT; i<BALL_2CNT; i++) {
			if (ball[i].nWeight > 0) nRedCnt++;
		}
		
		// 적, 자신 중 한쪽이 전멸하면 승패가 결정된다.
		if ((red_finish) && (white_finish) && (nType == TYPE_NORMAL)) { // 쌍방 전멸 무승부
			// Both sides wiped out is a draw only in normal play.
			nMode = MODE_TIE;
			return true;
		} else if ((white_finish) || ((red_finish) && (white_finish) && (nType == TYPE_HARDCORE))) { // 자신 전멸 적 승리
			// In hardcore play, losing every white ball is a loss even when the red side is also
			// gone.
			nMode = MODE_LOSE;
			return true;
		} else if (red_finish) { // 적 전멸 자신 승리
			// Saves whenever the cleared stage is at least the record, so nHighStage counts stages
			// cleared.
			if (nStage >= nHighStage) {
				nHighStage = nStage;
				saveData();
			}
			// Clearing the last table row ends the run with ALLWIN instead of another stage.
			if (nStage == LIMIT_STAGE) {
				nMode = MODE_ALLWIN; 
			} else {
				nMode = MODE_WIN;
			}
			return true;
		}
	
		// If the shooter itself went off the board, its weight and attack marks are dropped, and
		// the bonus is off unless a new ball is still marked.
		if (bBonus && ball[index].nWeight == 0) {
			nBonusIndex[1] = -1;
			nBonusIndex[2] = -1;
			if (nBonusIndex[0] == -1) bBonus = false;
		}
		return false; // 아직 승패 확정 지어지지 않음
	}
	
	/**
	 * COM이 쏜다
	 * @return 승패 결정 여부
	 */
	private boolean processAI() {
		int i, k;
		int nLen, nMinLen, nMinIndex1, nMinIndex2;
		int nAngle1;
		int x3, y3;
	
		// Each red-white pair gets a cost: distance/100, plus the distance from the white ball to
		// the wall it would be pushed into divided by 40 times its weight, plus a random -19..19;
		// the lowest cost picks the shooter and target.
		nMinLen = 99999;
		nMinIndex1 = -1;
		nMinIndex2 = -1;
	
		for (i=BALL_TCNT; i<BALL_2CNT; i++) {
			if (ball[i].isValid() == false) continue;
			for (k=0; k<BALL_TCNT; k++) {
				if (ball[k].isValid() == false) continue;
				
				nLen = Maths.getDistance(ball[i].nX, ball[i].nY, ball[k].nX, ball[k].nY) / 100;
				nAngle1 = Maths.getAngle(ball[i].nX, ball[i].nY, ball[k].nX, ball[k].nY);
                // The angle from red to white picks the wall: 45-135 bottom, 135-225 left, 225-315
                // top, otherwise right; x3, y3 is where the line through the target meets that
                // wall.
                if ((nAngle1 >= 45) && (nAngle1 < 135)) {
                    y3 = LIMIT_DOWN;
                    x3 = (Maths.cos(nAngle1) * (y3 - ball[k].nY) + Maths.sin(nAngle1) * ball[k].nX) / Maths.sin(nAngle1);
                } else if ((nAngle1 >= 135) && (nAngle1 < 225)) {
                    x3 = LIMIT_LEFT;
                    y3 = (Maths.sin(nAngle1) * (x3 - ball[k].nX) + Maths.cos(nAngle1) * ball[k].nY) / Maths.cos(nAngle1);
                } else if ((nAngle1 >= 225) && (nAngle1 < 315)) {
                    y3 = LIMIT_UP;
                    x3 = (Maths.cos(nAngle1) * (y3 - ball[k].nY) + Maths.sin(nAngle1) * ball[k].nX) / Maths.sin(nAngle1);
                } else {
                    x3 = LIMIT_RIGHT;
                    y3 = (Maths.sin(nAngle1) * (x3 - ball[k].nX) + Maths.cos(nAngle1) * ball[k].nY) / Maths.cos(nAngle1);
                }
				nLen += Maths.getDistance(ball[k].nX, ball[k].nY, x3, y3) / (40 * ball[k].nWeight) + (rnd.nextInt() % 20);
				if (nLen < nMinLen) {
					nMinLen = nLen;
					nMinIndex1 = i;
					nMinIndex2 = k;
				}
			}
		}
	
		Ball b1 = ball[nMinIndex1];
		Ball b2 = ball[nMinIndex2];
		nAngle1 = Maths.getAngle(b1.nX, b1.nY, b2.nX, b2.nY);
        if ((nAngle1 >= 45) && (nAngle1 < 135)) {
            y3 = LIMIT_DOWN;
            x3 = (Maths.cos(nAngle1) * (y3 - b1.nY) + Maths.sin(nAngle1) * b1.nX) / Maths.sin(nAngle1);
        } else if ((nAngle1 >= 135) && (nAngle1 < 225)) {
            x3 = LIMIT_LEFT;
            y3 = (Maths.sin(nAngle1) * (x3 - b1.nX) + Maths.cos(nAngle1) * b1.nY) / Maths.cos(nAngle1);
        } else if ((nAngle1 >= 225) && (nAngle1 < 315)) {
            y3 = LIMIT_UP;
            x3 = (Maths.cos(nAngle1) * (y3 - b1.nY) + Maths.sin(nAngle1) * b1.nX) / Maths.sin(nAngle1);
        } else {
            x3 = LIMIT_RIGHT;
            y3 = (Maths.sin(nAngle1) * (x3 - b1.nX) + Maths.cos(nAngle1) * b1.nY) / Maths.cos(nAngle1);
        }
		// Power is the root of the distance from the red shooter to that wall point, plus 2 per
		// stage, capped at LIMIT_POWER.
		int nPower = Maths.root(Maths.getDistance(x3, y3, b1.nX, b1.nY)) + 2 * nStage; 
		if (nPower > LIMIT_POWER) {
			nPower = LIMIT_POWER;
		}
		// Aim is jittered by rnd % (10 - nStage): stage 1 gives -8..8 degrees, stage 9 gives none
		// because % 1 is 0, and from stage 10 no jitter is added.
		if (nStage < 10) {
			nAngle1 += rnd.nextInt() % (10 - nStage);
		}

		boolean result = false;
		try {
			// The same shot routine is used; with a red shooter only the white-ball knockout rule
			// applies.
			result = shotBall(nMinIndex1, nPower, nAngle1);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 이미지 파일 로드
	 */
	private void loadResource() {
		try {
			// The logo and two loading frames are read first so drawLoad can show them while
			// loadImage repaints between the other images.
			imgLogo    = Image.createImage("/img/logo2.png");
			imgLoad1   = Image.createImage("/img/load1.png");
			imgLoad2   = Image.createImage("/img/load2.png");
			imgTitle   = loadImage("/img/title.png");
			imgBoard   = loadImage("/img/board.png");
			imgFont    = loadImage("/img/font.png");
			imgR0_0_0  = loadImage("/img/r0_0_0.png");
			imgR0_0_1  = loadImage("/img/r0_0_1.png");
			imgR0_1_0  = loadImage("/img/r0_1_0.png");
			imgR0_1_1  = loadImage("/img/r0_1_1.png");
			imgR0_2_0  = loadImage("/img/r0_2_0.png");
			imgR0_2_1  = loadImage("/img/r0_2_1.png");
			imgR1_0_0  = loadImage("/img/r1_0_0.png");
			imgR1_0_1  = loadImage("/img/r1_0_1.png");
			imgR1_1_0  = loadImage("/img/r1_1_0.png");
			imgR1_1_1  = loadImage("/img/r1_1_1.png");
			imgR1_2_0  = loadImage("/img/r1_2_0.png");
			imgR1_2_1  = loadImage("/img/r1_2_1.png");
			imgR2_0    = loadImage("/img/r2_0.png");
			imgR2_1    = loadImage("/img/r2_1.png");
			imgR3_0    = loadImage("/img/r3_0.png");
			imgR3_1    = loadImage("/img/r3_1.png");
			imgB0      = loadImage("/img/b0.png");
			imgB1      = loadImage("/img/b1.png");
			imgHelpArrow = loadImage("/img/arrow-u-d.png");
			imgSndOff = loadImage("/img/sndoff.png");
		} catch (Exception e) {
			e.printStackTrace();
			app.destroyApp(false);
			app.notifyDestroyed();
		}
	}

	/**
	 * 이미지 읽기
	 */
	private Image loadImage(String fileName) {
		// Each image load first forces a repaint, which moves the progress bar one step; a missing
		// file returns null instead of stopping the load.
		repaint();
		serviceRepaints();
		Image i = null;
		try {
			System.gc();
			i = Image.createImage(fileName);
		} catch (IOException e) {
		}
		return i;
	}

	/**
	 * LOADING 화면 출력
	 * @param g
	 */
	private void drawLoad(Graphics g) {
		// Draws nothing until both loading images exist, because the first repaints come before
		// they are read.
		if (imgLoad1 == null || imgLoad2 == null) return;
		g.setColor(0xffffff);
		g.fillRect(0, 0, 120, 125);

		// 상단부 배경
		g.setColor(0xffcc00);
		g.fillRect(0, 0, 120, 55);
		// 프로그레스바 배경
		g.setColor(0x999999);
		g.drawLine(8, 58, 112, 58);
		g.drawLine(8, 63, 112, 63);
		g.drawLine(7, 59, 7, 62);
		g.drawLine(113, 59, 113, 62);
		g.setColor(0x000000);
		g.drawRect(8, 59, 104, 3);

		// 프로그레스바 Draw
		int prg = nProgress;
		// Bar width is 103 * prg / 20 pixels, e.g. prg 10 gives 51, and it stays full from 20 on.
		if (prg > 20) prg = 20;
		g.setColor(0xFF6600);
		g.fillRect(9, 60, 103 * prg / 20, 1);
		g.setColor(0xFF3300);
		g.fillRect(9, 61, 103 * prg / 20, 1);
		nProgress++;

		// 로딩 애니메이션
		if (nImageState == 0) { g.drawImage(imgLoad1,   27,  43, 0); }
		else                  { g.drawImage(imgLoad2,   27,  43, 0); }
		nImageState = (nImageState + 1) % 2;
		System.gc();
	}
	
	/**
	 * 타이틀(메뉴) 화면의 보드부를 출력한다.
	 * @param g
	 */
	private void drawTitleBoard(Graphics g) {
		// 글림자 Draw
		g.setColor(0xff6666);
		// Four rectangles, each shifted by one pixel, build a drop shadow to the lower right of
		// the board.
		g.drawRect(8,5,106,96);
		g.drawRect(9,6,106,96);
		g.drawRect(10,7,106,96);
		g.drawRect(11,8,106,96);
		g.drawLine(12,105,117,105);
		// 백그라운드 Draw
		g.setColor(0xffcc00);
		g.fillRect(8, 5, 104, 94);
		// 경계선
		g.setColor(0x663300);
		g.drawRect(7,4,105,95);
		g.drawRect(7,4,106,96);
		// 경계선 끝 장식
		g.setColor(0x996600);
		g.drawLine(7,4,8,5);
		g.drawLine(111,5,113,4);
		g.drawLine(7,100,8,98);
		g.drawLine(111,98,113,100);
	}
	
	/**
	 * 타이틀/메뉴 화면의 펩블조각을 Draw
	 * @param g
	 */
	private void drawTitlePebble(Graphics g) {
		g.drawImage(imgR1_0_1,    14, 68, 0);
		g.drawImage(imgR1_0_1,    94, 78, 0);
		g.drawImage(imgR0_0_1,    87,  8, 0);
		g.drawImage(imgR0_0_1,   100, 37, 0);
	}
	
	/**
	 * 타이틀 화면 Draw
	 * @param g
	 */
	private void drawTitle(Graphics g) {
		g.setColor(255, 153, 153);
		g.fillRect(0,0,120,125);
		
		drawTitleBoard(g);
		g.drawImage(imgTitle, 17, 8, 0);
		
		g.drawImage(imgLogo, 20, 85, 0);
		
		// 사운드 OFF
		if (bSndOff) g.drawImage(imgSndOff, 3, 84, 0);
	 	// press_blink cycles 0, 1, 2 across title repaints, so the prompt is hidden every third
	 	// frame.
	 	if (press_blink < 2) {
	 		g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	 		g.drawString("PRESS ANY KEY", 21, 65, 0);
	 	}
		press_blink++;
		press_blink %= 3;
	}
	
	/**
	 * 메인 메뉴 Draw
	 * @param g
	 */
	private void drawMenu(Graphics g, boolean submenu) {
		g.setColor(255, 153, 153);
		g.fillRect(0,0,120,125);
		drawTitleBoard(g);
		drawTitlePebble(g);
		
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (submenu) {
			if (nMenuIndex == 0) {
				// The cursor pebble sits 14 pixels lower per row, and further left for the longer
				// HARDCORE label.
				g.drawImage(getRImg(0, 1, nImageState), 33, 41+nMenuIndex*14, 0);
			} else if (nMenuIndex == 1) {
				g.drawImage(getRImg(0, 1, nImageState), 28, 41+nMenuIndex*14, 0);
			}
			g.drawString("NORMAL", 46, 41, 0);
			g.drawString("HARDCORE", 41, 55, 0);
		} else {
			// The main menu cursor moves 14 pixels per entry, starting at y 29 for PLAY.
			g.drawImage(getRImg(0, 1, nImageState), 33, 29+nMenuIndex*14, 0);
			g.drawString("PLAY",  48, 29, 0);
			g.drawString("HELP",  48, 43, 0);
			g.drawString("SCORE", 48, 57, 0);
			g.drawString("EXIT",  48, 71, 0);
		}
		nImageState = (nImageState + 1) % 2;
	}
	
	/**
	 * 타이틀로 갈건지 Draw
	 * @param g
	 */
	private void drawTitleQ(Graphics g) {
		g.setColor(255, 153, 153);
		g.fillRect(0,0,120,125);
		drawTitleBoard(g);
		drawTitlePebble(g);
		
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("Return to  ", 17, 20, 0);
		g.drawString("the title  ", 17, 33, 0);
		g.drawString("page?", 17, 46, 0);
	}
		
	/**
	 * 종료 확인 화면 Draw
	 * @param g
	 */
	private void drawExit(Graphics g) {
		g.setColor(255, 153, 153);
		g.fillRect(0,0,120,125);
		drawTitleBoard(g);
		drawTitlePebble(g);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0);
		g.drawString("Would you", 17, 20, 0);
		g.drawString("like to quit?", 17, 33, 0);
	}
	
	/**
	 * Help Draw
	 * @param g
	 */
	private void drawHelp(Graphics g) {
		g.setColor(255, 153, 153);
		g.fillRect(0,0,120,125);
		drawTitleBoard(g);

		if (nHelpIndex == 0) {
			drawText(g, "HELP", 57, 10, 0, 51, 153);
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		int x = 13;
		// y starts at -10 and each page adds its own first step, so the text begins at 30, 14 or
		// 18.
		int y = -10;
		if (nHelpIndex == 0) {
			g.drawString("A one on one", x-3, y+=40, 0);
			g.drawString("strategic pebble", x-3, y+=12, 0);
			g.drawString("war game, knock", x-3, y+=12, 0);
			g.drawString("off all your", x-3, y+=12, 0);
			g.drawString("opponents pebbles", x-3, y+=12, 0);
		} else if (nHelpIndex == 1) {
			g.drawString("from the screen", x, y+=24, 0);
			g.drawString("to win. Select", x, y+=12, 0);
			g.drawString("your pebble by", x, y+=12, 0);
			g.drawString("pressing keys", x, y+=12, 0);
			g.drawString("#1-8. Use left", x, y+=12, 0);
			g.drawString("/right arrow", x, y+=12, 0);
			g.drawString("keys to aim.", x, y+=12, 0);
		} else if (nHelpIndex == 2) {
			g.drawString("Press on", x, y+=28, 0);
			g.drawString("\"ez\" button to", x, y+=12, 0);
			g.drawString("power to optimal", x, y+=12, 0);
			g.drawString("level, and", x, y+=12, 0);
			g.drawString("release button", x, y+=12, 0);
			g.drawString("to fire.", x, y+=12, 0);
		}
		
		// Down arrow on every page but the last and up arrow on every page but the first, each
		// taking two frames from a strip image at offsets 0/26 and 13/39.
		if (nHelpIndex != 2) {
			if (nImageState == 0) {
				drawImage(g, 53, 97, imgHelpArrow, 0, 0, 13, 8);
			} else {
				drawImage(g, 53, 97, imgHelpArrow, 26, 0, 13, 8);
			}
		}
		if (nHelpIndex != 0) {
			if (nImageState == 0) {
				drawImage(g, 53, 3, imgHelpArrow, 13, 0, 13, 8);
			} else {
				drawImage(g, 53, 3, imgHelpArrow, 39, 0, 13, 8);
			}
		}
		nImageState = (nImageState + 1) % 2;
	}
	
	/**
	 * 이미지의 일부분을 Draw
	 * @param g
	 * @param x
	 * @param y
	 * @param img
	 * @param sx
	 * @param sy
	 * @param w
	 * @param h
	 */
	private void drawImage(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h) {
		// Clips to the target box and shifts the image so its (sx, sy) point lands at (x, y), then
		// restores a board-height clip of 0,0,120,108.
		g.setClip(x, y, w, h);
		g.drawImage(img, x-sx, y-sy, 0);
		g.setClip(0, 0, 120, 108);
	}
	
	/**
	 * 점수 Draw
	 * @param g
	 */
	private void drawScore(Graphics g) {
		g.setColor(255, 153, 153);
		g.fillRect(0,0,120,125);
		drawTitleBoard(g);
		
		drawText(g, "SCORE", 60, 18, 0, 51, 153);
	
		g.setColor(255, 0, 0);
		// The score screen shows only the stored count of stages cleared.
		g.drawString(String.valueOf(nHighStage), 60, 55, Graphics.BASELINE|Graphics.HCENTER);
		
		g.setColor(0, 0, 0);
		g.drawString("WIN", 60, 75, Graphics.BASELINE|Graphics.HCENTER);
	}
	
	/**
	 * 텍스트 Draw
	 * @param g
	 * @param s
	 * @param x
	 * @param y
	 * @param r
	 * @param gg
	 * @param b
	 */
	private void drawText(Graphics g, String s, int x, int y, int r, int gg, int b) {
		// Centres the text on x with the small system font, drawing four white copies offset by
		// one pixel diagonally as an outline before the coloured copy.
		int halfWidth = fntFont.stringWidth(s) / 2;
		g.setFont(fntFont);
		g.setColor(255,255,255);
		g.drawString(s, x-1-halfWidth, y-1, 0);
		g.drawString(s, x+1-halfWidth, y-1, 0);
		g.drawString(s, x-1-halfWidth, y+1, 0);
		g.drawString(s, x+1-halfWidth, y+1, 0);
		g.setColor(r,gg,b);
		g.drawString(s, x-halfWidth, y, 0);
	}

	/**
	 * PAUSED 문자 Draw
	 * @param g
	 */
	private void drawPause(Graphics g) {
		// The paused game frame stays visible under the label.
		drawGame(g);
		drawText(g, "PAUSE", 56, 48, 255, 51, 0);
	}
	
	/**
	 * 전체화면 Draw
	 * @param g
	 */
	private void drawGame(Graphics g) {
		// 보드 그림
		drawBoard(g);
		
		// 시간 바
		drawTimer(g);
		
		// 자신의 공, 적 공, 보너스 공 그림
		drawBall(g);
		
		// 파워 바
		drawPower(g);
		
		// 조준선 그림
		if (nMode == MODE_DIRECT) drawAim(g);
	
		// End-of-stage text is drawn over the board until the player presses select.
		if (nMode == MODE_WIN || nMode == MODE_LOSE || nMode == MODE_TIE || nMode == MODE_ALLWIN) {
			drawMsg(g);
		}
	}
	
	/**
	 * 보드 그림
	 * @param g
	 */
	private void drawBoard(Graphics g) {
		g.drawImage(imgBoard, 0, 0, 0);
	}
	
	/**
	 * 공 그림
	 * @param g
	 */
	private void drawBall(Graphics g) {
		int i, x, y;
		if (nMode == MODE_SELECT) {
			// Selection frames animate every ball and label the white ones with their key numbers.
			g.setClip(0, 0, 127, 111);
			// 적 공 그림
			for (i=BALL_TCNT; i<BALL_2CNT; i++) {
				Ball b = ball[i];
				if (!b.isValid()) continue;
				// Ball positions are centres, so images are drawn from the centre minus the half
				// size.
				x = b.nX - Ball.BALL_HSIZE;
				y = b.nY - Ball.BALL_HSIZE;
				// Weight 1..3 maps to image rows 0..2; weight-3 balls also show a halo image on
				// frame 0.
				g.drawImage(getRImg(1, b.nWeight-1, b.nImgState), x, y, 0);
				if (b.nWeight==3 && b.nImgState==0) {
					g.drawImage(imgB1, b.nX-9, b.nY-9, 0);
				}
				b.nImgState = (b.nImgState+1) % 2;
			}
			// 자신 공 입자 그림
			for (i=0; i<BALL_TCNT; i++) {
				Ball b = ball[i];
				if (!b.isValid()) continue;
				x = b.nX - Ball.BALL_HSIZE;
				y = b.nY - Ball.BALL_HSIZE;
				g.setClip(0, 0, 127, 111);
				g.drawImage(getRImg(0, b.nWeight-1, b.nImgState), x, y, 0);
				b.nImgState = (b.nImgState+1) % 2;
				if (b.nWeight==3 && b.nImgState==0) {
					g.drawImage(imgB0, b.nX-9, b.nY-9, 0);
				}
			}
			// 자신 공 번호 표시
			for (i=0; i<BALL_TCNT; i++) {
				Ball b = ball[i];
				if (!b.isValid()) continue;
				x = b.nX - Ball.BALL_HSIZE;
				y = b.nY - Ball.BALL_HSIZE;
				// Each label is a 5x6 slice of the digit strip at offset (i+1)*6, shown above the
				// ball, and moved 4 pixels right near the left edge.
				if (x < 4) {
					g.setClip(x+4, y-6, 5, 6);
					g.drawImage(imgFont, x-(i+1)*6+4, y-6, 0);
				} else {
					g.setClip(x, y-6, 5, 6);
					g.drawImage(imgFont, x-(i+1)*6, y-6, 0);
				}
			}
		} else {
			g.setClip(0, 0, 127, 111);
			// 적 공은 심플한 그림
			for (i=BALL_TCNT; i<BALL_2CNT; i++) {
				Ball b = ball[i];
				if (!b.isValid()) continue;
				x = b.nX - Ball.BALL_HSIZE;
				y = b.nY - Ball.BALL_HSIZE;
				g.drawImage(getRImg(1, b.nWeight-1, 0), x, y, 0);
			}
			// 자신 공 입자 그림
			for (i=0; i<BALL_TCNT; i++) {
				Ball b = ball[i];
				if (!b.isValid()) continue;
				x = b.nX - Ball.BALL_HSIZE;
				y = b.nY - Ball.BALL_HSIZE;
				// While aiming or charging, only the chosen ball animates.
				if (nSelectIndex == i) {
					g.drawImage(getRImg(0, b.nWeight-1, b.nImgState), x, y, 0);
					b.nImgState = (b.nImgState+1) % 2;
				} else {
					g.drawImage(getRImg(0, b.nWeight-1, 0), x, y, 0);
				}
			}
		}
		
		// 공을 추가해 주는 보너스 공
		g.setClip(0, 0, 127, 111);
		Ball b = ball[BALL_2CNT];
		if (b.isValid()) {
			x = b.nX - Ball.BALL_HSIZE;
			y = b.nY - Ball.BALL_HSIZE;
			g.drawImage(getBonusImg(2, b.nImgState), x, y, 0);
			b.nImgState = (b.nImgState+1) % 2;
		}
		
		// 공의 무게를 올려주는 특수 공
		b = ball[BALL_2CNT+1];
		if (b.isValid()) {
			x = b.nX - Ball.BALL_HSIZE;
			y = b.nY - Ball.BALL_HSIZE;
			g.drawImage(getBonusImg(3, b.nImgState), x, y, 0);
			b.nImgState = (b.nImgState+1) % 2;
		}
	}
	
	/**
	 * 조준선(조준점) 그림
	 * @param g
	 */
	private void drawAim(Graphics g) {
		Ball b = ball[nSelectIndex];
		// A 15-pixel aim line from the ball centre, with Maths.cos and Maths.sin scaled down by
		// Maths.LENGTH.
		int x2 = b.nX + Maths.cos(nAim) * 15 / Maths.LENGTH;
		int y2 = b.nY + Maths.sin(nAim) * 15 / Maths.LENGTH;
		g.setColor(CLR_BLACK);
		g.drawLine(b.nX, b.nY, x2, y2);
	}
	
	/**
	 * 파워 게이지 그림
	 * @param g
	 */
	private void drawPower(Graphics g) {
		g.setColor(0xffcccc);
		// The gauge fills upward from y 98, so at power 89 its top is at y 9; the previous power
		// is a single line one pixel above its level.
		g.drawLine(114, 97-nPowerPrev, 118, 97-nPowerPrev);
		g.setColor(0x3333ff);
		g.fillRect(115, 98-nPower, 3, nPower);	
	}
	
	/**
	 * 시간 게이지 그림
	 * @param g
	 */
	private void drawTimer(Graphics g) {
		g.setColor(0xff0033);
		// Half a pixel per tick, so the limit of 184 ticks draws a 92-pixel bar.
		g.fillRect(26, 2, nTimer/2, 3);
	}
	
	/**
	 * 메세지
	 * @param g
	 */
	private void drawMsg(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		// Game over reports stage - 1 because the current stage was not cleared, while ALLWIN
		// reports the final stage itself.
		if (nMode == MODE_LOSE && nState != STATE_PAUSE) {
			drawText(g, "GAME OVER", 56, 48, 0, 102, 255);
			drawText(g, "WIN " + (nStage - 1), 56, 64, 255, 51, 0);
		} else if (nMode == MODE_WIN && nState != STATE_PAUSE) {
			drawText(g, "YOU WIN", 56, 48, 0, 102, 255);
		} else if (nMode == MODE_TIE && nState != STATE_PAUSE) {
			drawText(g, "DRAW", 56, 48, 0, 102, 255);
		} else if (nMode == MODE_ALLWIN && nState != STATE_PAUSE) {
			drawText(g, "ALL CLEAR", 56, 48, 0, 102, 255);
			drawText(g, "WIN " + nStage, 56, 64, 255, 51, 0);
		}
	}
 /**
  * 공 던지고 있을 때 출력
  * @param g
  */
	private void drawShot(Graphics g) {
		// The frame drawn during motion has no aim line, numbers, messages or status bar.
		drawBoard(g);
		drawTimer(g);
		drawShotBall(g);
		drawPower(g);
	}
	
	/**
	 * 공(적/자신)을 그린다
	 * @param g
	 */
	private void drawShotBall(Graphics g) {
		int i, x, y;
		for (i=BALL_TCNT; i<BALL_2CNT; i++) {
			Ball b = ball[i];
			if (!b.isValid()) continue;
			x = b.nX - Ball.BALL_HSIZE;
			y = b.nY - Ball.BALL_HSIZE;
			g.drawImage(getRImg(1, b.nWeight-1, 0), x, y, 0);
		}
		for (i=0; i<BALL_TCNT; i++) {
			Ball b = ball[i];
			if (!b.isValid()) continue;
			x = b.nX - Ball.BALL_HSIZE;
			y = b.nY - Ball.BALL_HSIZE;
			g.drawImage(getRImg(0, b.nWeight-1, 0), x, y, 0);
		}

		Ball b = ball[BALL_2CNT];
		if (b.isValid()) {
			x = b.nX - Ball.BALL_HSIZE;
			y = b.nY - Ball.BALL_HSIZE;
			// The add-ball bonus is drawn in a fixed frame while balls move.
			g.drawImage(imgR2_0, x, y, 0);
		}
		b = ball[BALL_2CNT+1];
		if (b.isValid()) {
			x = b.nX - Ball.BALL_HSIZE;
			y = b.nY - Ball.BALL_HSIZE;
			g.drawImage(getBonusImg(3, b.nImgState), x, y, 0);
		}
	}

	/**
	 * 보너스 공을 그린다
	 * @param g
	 */
	private void drawBonus(Graphics g) {
		// Only the marked white balls are drawn, each one advancing its own animation frame.
		for (int i=0; i<3; i++) {
			if (nBonusIndex[i] < 0) continue;
			Ball b = ball[nBonusIndex[i]];
			int x = b.nX - Ball.BALL_HSIZE;
			int y = b.nY - Ball.BALL_HSIZE;
			g.drawImage(getRImg(0, b.nWeight-1, b.nImgState), x, y, 0);
			if (b.nWeight==3 && b.nImgState==0) {
				g.drawImage(imgB0, b.nX-9, b.nY-9, 0);
			}
			b.nImgState = (b.nImgState+1) % 2;
		}
	}

	/**
	 * 공Image를 Return
	 * @param type 적이면 1, 아니면 0
	 * @param weight 무게 - 1
	 * @param state 애니메이션 프레임
	 * @return
	 */
	private Image getRImg(int type, int weight, int state) {
		// type 0 is white and 1 is red, weight is nWeight - 1 in 0..2 and state is the frame 0 or
		// 1; any other combination returns null.
		if (type == 0) {
			if (weight == 0) {
				if (state == 0) {
					return imgR0_0_0;
				} else if (state == 1) {
					return imgR0_0_1;
				}
			} else if (weight == 1) {
				if (state == 0) {
					return imgR0_1_0;
				} else if (state == 1) {
					return imgR0_1_1;
				}
			} else if (weight == 2) {
				if (state == 0) {
					return imgR0_2_0;
				} else if (state == 1) {
					return imgR0_2_1;
				}
			}
		} else if (type == 1) {
			if (weight == 0) {
				if (state == 0) {
					return imgR1_0_0;
				} else if (state == 1) {
					return imgR1_0_1;
				}
			} else if (weight == 1) {
				if (state == 0) {
					return imgR1_1_0;
				} else if (state == 1) {
					return imgR1_1_1;
				}
			} else if (weight == 2) {
				if (state == 0) {
					return imgR1_2_0;
				} else if (state == 1) {
					return imgR1_2_1;
				}
			}
		}
		return null;
	}

	/**
	 * 보너스 공Image를 Return
	 * @param type
	 * @param state
	 * @return
	 */
	private Image getBonusImg(int type, int state) {
		// type 2 is the add-ball bonus and 3 the weight bonus, each with frames 0 and 1; other
		// values return null.
		if (type == 2) {
			if (state == 0) {
				return imgR2_0;
			} else if (state == 1) {
				return imgR2_1;
			}
		} else if (type == 3) {
			if (state == 0) {
				return imgR3_0;
			} else if (state == 1) {
				return imgR3_1;
			}
		}
		return null;
	}

}
