/*
 * Runs the title and menu flow as a state machine: update reads keys and moves the shared state
 * field, paint draws the current phase, and handleCommand applies commands read from a script
 * stream loaded from /start.s. Phases run from the music prompt (0) through the main menu (1), an
 * intro text with countdown (2), save slot choice (3) and its no-save notice (8), text pages (5,
 * 6) and a two-part ending (9, 10). One wait ticker from HudPainter times the intro, ending and
 * notice phases, which set its step, rate or target as they go. Menu sprites come from script
 * commands and are dropped when play starts or a slot loads.
 */
package app.game;

import KGame.GameView;
import KGame.KApp;

import app.script.MessageStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class MainScreen implements app.script.Screen {

	/**
	 * Selected save slot on the slot screen, clamped by update to 0..2 and reset to 0 when that
	 * screen is cancelled.
	 */
	private int slot;
	
	private GameWorld game;
	
	/**
	 * Current phase, read by both update and paint; being public and static, any class can change
	 * it, and the script sets it through the "state" command.
	 */
	public static int state;
	
	/**
	 * Reason for the state-8 notice; only the value 2, meaning no save, is ever set or drawn.
	 */
	private int slotStatus;
	
	/**
	 * Highlighted main-menu entry, kept in step with mainButton's current action.
	 */
	private int menuIndex;
	
	private KGame.Sprite mainBack;
	private KGame.Sprite mainButton;
	private String text;	
	
	MessageStream script;

	private boolean finished;

	/**
	 * Countdown shared by the intro (state 2) and the ending (state 9); it drops by one each time
	 * the wait ticker completes, the "startGame" command sets it to 100 and the ending resets it
	 * to 180.
	 */
	private int timer=180;
	
	public MainScreen(GameWorld game) {
		this.game = game;
	}

	/**
	 * Draws the full-screen panel with the confirm button at the bottom left and the cancel button
	 * at the bottom right, both 21 pixels above the bottom edge.
	 */
	private static void drawFrame(KGame.Graphics2 g) {
		battle.HudPainter.fillBackground(g, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
		battle.HudPainter.drawButtonFace(g, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
		battle.HudPainter.drawSureButton(g,2, GameWorld.screenHeight-21);
		
		battle.HudPainter.drawCancelButton(g,GameWorld.screenWidth-29, GameWorld.screenHeight-21);
	}

	/**
	 * Each command reads its own arguments from the stream in order, so a script must write them
	 * in exactly the sequence read here; unknown commands change nothing.
	 */
	public final void handleCommand(app.script.MessageStream stream, String command) {
		if(command.equals("state")){
			state = stream.readInt();
		}else if(command.equals("synopsis")){
			text = stream.readString();
		} else if(command.equals("help")){
			text = stream.readString();
		} else if(command.equals("about")){
			text = stream.readString();
		} else if(command.equals("more")){
			boolean isDialog = stream.readBoolean();
			String url = stream.readString();
			try {
				// The game is quit before the platform request; if the request throws, a
				// dialog-style request calls quitGame a second time.
				game.quitGame();
				MIDlet midlet = (MIDlet)KApp.getApp();
				midlet.platformRequest(url);
			}catch(ConnectionNotFoundException e){
				if(isDialog)game.quitGame();
				e.printStackTrace();
			}catch(Throwable e){
				if(isDialog)game.quitGame();
			}
		} else if(command.equals("addMainBack")){
			String imageName = stream.readString();
			// The image name is read before the sprite name, so the script must send them in that
			// order.
			mainBack = Button.loadFile(stream.readString(),imageName);
		} else if(command.equals("addMainButton")){
			String imageName = stream.readString();
			mainButton = Button.loadFile(stream.readString(),imageName);
		}  else if(command.equals("startGame")){
			// Entering play drops the menu sprites, resets the countdown to 100 with finished
			// cleared, stops music and switches key mode to 2; "end" switches back to mode 1 and
			// opens the ending at state 9.
			battle.HudPainter.waitTicker.setStep(140);
			battle.HudPainter.waitTicker.setRate(2);
			this.clearButtons();
			
			timer = 100;
			finished = false;
			
			GameWorld.soundPlayer.stop();
			game.startBegin();
			KGame.GameView.setKeyMode(2);
		}else if(command.equals("end")){
			KGame.GameView.setKeyMode(1);
			battle.HudPainter.waitTicker.setStep(900);
			battle.HudPainter.waitTicker.setRate(2);
			state = 9;
		}else if(command.equals("ended")){
			game.quitGame();
		}
	}

	private void clearButtons() {
		mainBack = null;
		mainButton = null;
	}

	/**
	 * Lines break on the two-character marker "/n" and whenever the summed character width reaches
	 * 200. Example: "ab/ncd" draws "ab", skips the marker, then draws "cd" one line lower when the
	 * last character is reached.
	 */
	private static void drawWrappedText(KGame.Graphics2 g, String s, int x, int y, int w) {
		int length = s.length();
		int lineHeight = GameWorld.fontHeight+1;//行高
		int width = 0;
		int start = 0;
		int lineY = 0;
		
		g.setColor(0xffffffff);
		
		for(int i=0;i<length;i++){
			// A marker in the final two characters is not matched, because i must be below
			// length-2, so it is drawn as ordinary text.
			if (i < length - 2){
				if (s.substring(i, i+2).equals("/n")){
					g.drawString(s, start,i-start, x, y+lineY, 0);
					
					i += 2;
					start = i;
					lineY += lineHeight;
					width = 0;
				}
			}

			
			width += GameWorld.font.stringWidth(s.substring(i, i+1));
			// The character that overflows is not drawn on this line; it starts the next one and
			// its width seeds the new line's total.
			if(width >= 200){
				g.drawString(s, start,i-start, x, y+lineY, 0);				
				start = i;
				lineY += lineHeight;
				width = GameWorld.font.stringWidth(s.substring(i, i+1));
			}
			
			// Flushes the rest of the current line, including the last character.
			if (i == length - 1){
				g.drawString(s, start,i-start+1, x, y+lineY, 0);
			}
		}		
	}
	
	/**
	 * Slots are initialised before the script's startGame function runs.
	 */
	private void startGame(){
		GameCanvas.initSlots();
		this.runScript("startGame", false);		
	}
	
	public final void update() {
		switch(state){
		case 0:
			if(KGame.GameView.isKeyPressed(262144)){ //开启音乐
				state = 1;
				GameWorld.mainMusicEnabled = true;
				GameWorld.setSoundVolume(100);
				GameWorld.playMusic("/music/zhuti.mid");
			} else if(KGame.GameView.isKeyPressed(524288)){ //关闭音乐
				state = 1;
				GameWorld.mainMusicEnabled = false;
				GameCanvas.volumeLevel = 5;
				GameWorld.setSoundVolume(0);
			}
			break;
		case 1:
			if(KGame.GameView.isKeyPressed(8192) || KGame.GameView.isKeyPressed(8)){
				menuIndex -- ;
				// Wraps around: with six actions, moving up from 0 selects 5. mainButton must
				// already be loaded through addMainButton.
				if(menuIndex< 0)menuIndex = mainButton.getActionCount() -1;		
				mainButton.setAction(menuIndex);
			} else if(KGame.GameView.isKeyPressed(16384) || KGame.GameView.isKeyPressed(512)){
				menuIndex ++ ;
				if(menuIndex > mainButton.getActionCount() -1)menuIndex = 0;
				mainButton.setAction(menuIndex);
			} else if(KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)){
				switch(menuIndex){
				case 0: //开始游戏
					text = null;
					this.runScript("newGame",false);
					GameWorld.playMusic("/music/start.mid");
					break;
				case 1: //继续游戏
					this.runScript("oldGame",false);
					break;
				case 2:
					this.runScript("moreGame",false);
					break;
				case 3: //操作说明
					text= null;
					this.runScript("help",false);
					break;
				case 4: //关于游戏
					text=null;
					this.runScript("about", false);
					break;
				case 5: //结束游戏
					this.runScript("endGame", false);
					break;					
				}
			}
			break;
		case 2:
			if(KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)){
				this.startGame();
			}
			
			// The countdown runs from 100 down past -40, that is 141 ticker completions, after
			// which startGame runs on every update; confirm skips straight to it.
			if(!finished){
				battle.HudPainter.waitTicker.setStep(1000);
				battle.HudPainter.waitTicker.setRate(2);
				
				battle.HudPainter.waitTicker.advance();
				
				battle.HudPainter.waitTicker.setTarget(1);
				if(battle.HudPainter.waitTicker.isComplete()){
					timer --;
				}
				if(timer < -40){
					finished = true;
				}
			} else {
				this.startGame();
			}
			break;
		case 3: //存档界面
			if(KGame.GameView.isKeyPressed(8192) || KGame.GameView.isKeyPressed(8)){
				slot -- ;
				// Slot selection stops at both ends instead of wrapping.
				if(slot< 0)slot = 0;
			} else if(KGame.GameView.isKeyPressed(16384) || KGame.GameView.isKeyPressed(512)){
				slot ++ ;
				if(slot > 2)slot = 2;
			}else if(KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)){
				switch(slot){
				case 0:
					// An empty slot, one with a null name, opens the state-8 notice instead of
					// loading.
					if(GameCanvas.slotNames[0]== null){
						slotStatus = 2;
						state = 8; //显示没有存档
					} else {
						this.enterSlot("one",0);
					}
					break;
				case 1:
					if(GameCanvas.slotNames[1] == null){
						slotStatus = 2;
						state = 8; //显示没有存档
					} else {
						this.enterSlot("two",1);
					}
					break;
				case 2:
					if(GameCanvas.slotNames[2] == null){
						slotStatus = 2;
						state = 8; //显示没有存档
					} else {
						this.enterSlot("three",2);
					}
					break;
				}
			}else if(KGame.GameView.isKeyPressed(524288)){ //取消
				slot = 0;
				state = 1;
			}
			break;
		case 4:
			if(KGame.GameView.isKeyPressed(524288))state = 1; //取消，返回
			break;
		case 5:
			if(KGame.GameView.isKeyPressed(524288))state = 1; //取消，返回
			break;
		case 6:
			if(KGame.GameView.isKeyPressed(524288))state = 1; //取消，返回
			break;
		case 9: //游戏结束1
			if(KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)){
				state = 10;
				
				battle.HudPainter.waitTicker.setStep(100);
				battle.HudPainter.waitTicker.setRate(2);
			}
			
			// Once timer drops below zero the ticker is retargeted to 2; when that completes the
			// screen moves to state 10 with timer back at 180 and finished cleared, so a later run
			// starts fresh. Confirm jumps to state 10 at once.
			if(!finished){
				battle.HudPainter.waitTicker.advance();
				battle.HudPainter.waitTicker.setTarget(1);
				
				if(battle.HudPainter.waitTicker.isComplete()){
					timer --;
				}
				
				if(timer < 0){
					finished = true;
				}
			} else {
				battle.HudPainter.waitTicker.advance();
				battle.HudPainter.waitTicker.setTarget(2);
				
				if(battle.HudPainter.waitTicker.isComplete()){
					battle.HudPainter.waitTicker.setStep(100);
					battle.HudPainter.waitTicker.setRate(2);
					state = 10;
					timer=180;
					finished = false;
				}
			}
			break;
		}
	}

	/**
	 * Text goes in the area above the bottom 71 pixels and the skip hint in that strip, each
	 * clipped to its own region; the countdown timer is passed as the last argument to
	 * TextBox.drawWrappedText.
	 */
	private void drawHelp(KGame.Graphics2 g) {
		
		
		battle.HudPainter.fillBackground(g, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight-71);
		battle.HudPainter.drawTileBase(g,0,GameWorld.screenHeight-71);
		
		g.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight-71);
		if(text != null){
			battle.TextBox.drawWrappedText(g, text, 230, 10, timer);
		}
		   
		//显示跳过提示
        g.setClip(0,KGame.GameView.getHeight()-71,GameWorld.screenWidth,71);
        battle.HudPainter.drawTextBox(g, "按5键或确定键跳过",
                    200, 50, 275);
	
	}
	
	/**
	 * Menu sprites are released and sound muted before the scene manager loads the named slot.
	 */
	private void enterSlot(String name,int index){
		clearButtons();
		GameWorld.setSoundVolume(0);
		GameWorld.sceneManager.loadSlot(name,index);
	}
	
	private void drawSaveSlots(KGame.Graphics2 g){
		drawFrame(g);
        GameWorld.sceneManager.drawSubHeader(g, 14);//存档界面-0
        g.resetClip();
        GameWorld.sceneManager.drawSlotList(g, slot);//存档界面-1
	}
	
	/**
	 * paint also advances timed phases: state 8 returns to the slot list and restores volume 100
	 * once the ticker reaches 4, and state 10 resets the scene once it reaches 9.
	 */
	public final void paint(KGame.Graphics2 g) {
		if (GameCanvas.verify19())
			return;

		switch(state){
		case 0: //是否开启音乐
			battle.HudPainter.drawTextBox(g, "是否开启音乐", 130, GameWorld.screenWidth/3-10, GameWorld.screenHeight/2);
			battle.HudPainter.drawTextBox(g, "是", 130, 2, GameWorld.screenHeight-GameWorld.fontHeight);
			battle.HudPainter.drawTextBox(g, "否", 130, GameWorld.screenWidth-GameWorld.charWidth, GameWorld.screenHeight-GameWorld.fontHeight);
			break;
		case 1: //主界面
			if(mainBack != null){
				mainBack.nextFrame();
				mainBack.paint(g, KGame.GameView.getWidth()/2, KGame.GameView.getHeight());
			}
			if(mainButton != null){
				// The button sprite advances until its last frame, then holds there.
				if(mainButton.getFrame()+1 != mainButton.getFrameCount()) mainButton.nextFrame();
				mainButton.paint(g, GameWorld.screenWidth/2,GameWorld.screenHeight- mainButton.getHeight()/3+10);
			}
			break;
		case 2:
			this.drawHelp(g);
			break;
		case 3: //存档界面
			drawSaveSlots(g);
			break;
		case 5:
			drawFrame(g);
			if(text != null){
				drawWrappedText(g, text, 20, 20, 200);
			}
			break;
		case 6:
			this.drawFrame(g);
			if(text != null){
				drawWrappedText(g, text, 20, 20, 200);
			}
			break;
		case 8: //提示没有存档提示框
			drawSaveSlots(g);
			battle.HudPainter.waitTicker.advance();
			battle.HudPainter.waitTicker.setTarget(4);
			if(!battle.HudPainter.waitTicker.isComplete()){
				switch(slotStatus){
				case 2:
					GameCanvas.drawPanel(g, 90, 140, 65, 30);
					battle.HudPainter.drawTextBox(g, "没有存档", 130, 90, 142);
					break;
				}
			} else {
				switch(slotStatus){
				case 2:
					state = 3;
					GameWorld.setSoundVolume(100);
					break;
				}
			}
			
			break;
		case 9: //游戏结束1
			this.drawHelp(g);
			break;
		case 10: //游戏结束2
			battle.HudPainter.waitTicker.advance();
			battle.HudPainter.waitTicker.setTarget(9);
			
			if(!battle.HudPainter.waitTicker.isComplete()){
				battle.HudPainter.drawTextBox(g, "感谢您对蓝鲸团队游戏的支持！", 150, 40, 102);
			} else {
				game.resetScene();
			}
			break;
		}
	}

	/**
	 * The script is loaded from /start.s again on every call, with this screen passed as its
	 * handler, before the named function is started.
	 */
	public final void runScript(String function,boolean forever) {
		//每次都重新加载脚本
		this.script = null;
        if(this.script == null)	{
            this.script = GameWorld.runScript("/start.s", this);
        }
        this.script.start(function,false);
    }
	
	
}
