/*
 * A side-scrolling game drawn on a SurfaceView. A background thread moves the player, camera,
 * obstacles and coins about 25 times a second and then asks for a redraw, and onDraw paints the
 * scene from the shared static state. Pressing down makes the player rise and lifting the finger
 * lets it fall. Touching an obstacle stops the loop and shows the game-over screen, which saves
 * totals to shared preferences and offers restart and title buttons. Nearly all state is static,
 * so init must set context and sizes before Coin or Obstacle are first used, because their static
 * bitmaps read context.
 */
package com.torrenix.testapp.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
	private static final String TAG = "game";
	private static Bitmap bgBit;
	private static final int INIT = 0;
	private static final int RUNNING = 1;
	private static final int OVER = 2;
	private static final int PAUSED = 3;
	private static final int RESUMING = 4;
	/**
	 * Both the player and the camera move this many pixels per frame. So the player keeps a fixed
	 * screen x: world x starts at 10 and camera x at 0, both gain 25 per tick, and the player is
	 * always drawn at 10.
	 */
	final static int initialScrollSpeedX = 25;
	static int score = 0;
	static int highScore = 0;
	static int total = 0;
	static boolean scoreAdded = false; // this game's score is already in total?
	static int gameStatus = INIT; // ready to run or over?
	static Paint paint; 
	/**
	 * Both lists are created when the class loads, before WIDTH and HEIGHT are known, and init
	 * fills them.
	 */
	private static ObstacleList obs = new ObstacleList();
	private static CoinList coins = new CoinList();
	static Player player;
	static PanelThread _thread;
	static Context context;
	static float HEIGHT;
	static float WIDTH;
	static GameCamera gameCamera;
	static SharedPreferences prefs ;
	/**
	 * Up to 6 sounds can play at once.
	 */
	static SoundPool sp = new SoundPool(6,AudioManager.STREAM_MUSIC,0);
	static int coinGetSound;
	static int barkSound;
	
	/**
	 * Only the Y values keep these literals; init replaces both X values from the view width.
	 */
	static float restartButtonX = 250;
	static float restartButtonY = 269;
	static float titleButtonX = 550;
	static float titleButtonY = 269; 
	static int restartButtonWidth;
	static int restartButtonHeight;
	static int titleButtonWidth;
	static int titleButtonHeight;
	private static Bitmap restartBit;
	private static Bitmap titleBit;
	public GameView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}
	public GameView(Context context,AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		
	}
	public GameView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);

	}
	
	void init(){ //called each time the surface is created
		context = GameViewActivity.getContext();
		paint = new Paint();
		WIDTH = this.getWidth(); 
		HEIGHT = this.getHeight();
		// For a width of 1000 the restart button sits at x 400 and the title button at 600.
		// onTouch tests taps against these positions plus the bitmap sizes read below.
		restartButtonX = WIDTH*2/5;				
		titleButtonX = WIDTH*3/5;
		setOnTouchListener(this);
		player = new Player();
		player.init();
		gameCamera = new GameCamera();
		gameCamera.init();
		obs.init();
		coins.init();
		score = 0;
		scoreAdded = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        highScore = prefs.getInt("highscore", 0);
        total = prefs.getInt("total", 0);
        sp.unload(coinGetSound); // the previous game's samples
        sp.unload(barkSound);
        coinGetSound = sp.load(context,R.raw.coin_get,1);
        barkSound = sp.load(context,R.raw.bark,1);
		bgBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.space);
		restartBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.restart);
		titleBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.title);
		restartButtonWidth=restartBit.getWidth();
		restartButtonHeight=restartBit.getHeight();
		titleButtonWidth=titleBit.getWidth();
		titleButtonHeight=titleBit.getHeight();
		_thread.setRunning(true);
	}
	
	/**
	 * Runs update and redraw passes until _run is cleared, which happens in hit or
	 * surfaceDestroyed. The current pass always finishes first.
	 */
	class PanelThread extends Thread {
		private SurfaceHolder _surfaceHolder;
		private GameView _panel;
		private boolean _run = false;
		public PanelThread(SurfaceHolder surfaceHolder, GameView panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}
		public void setRunning(boolean run) {
			_run = run;
		}
		@Override
		public void run() {
			long sleeptime=0;
			long time =System.currentTimeMillis();
			Canvas c;
			while (_run) {
				c = null;
				try {
					// Sleeps the time left over from the previous frame; the first pass sleeps 0.
					sleep(sleeptime);
					time=System.currentTimeMillis();
					Player.update();
					GameCamera.update();
					obs.update();
					coins.update();
					// The frame is painted in onDraw on the UI thread through postInvalidate. The
					// canvas locked here is only posted back in finally.
					c = _surfaceHolder.lockCanvas(null);
					synchronized (_surfaceHolder) {
						_panel.postInvalidate();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if(c!=null){					
						_surfaceHolder.unlockCanvasAndPost(c);
						// Sets a 40 ms frame budget (1000/25). If a pass took 15 ms, the next
						// sleep is 25 ms; anything over 40 ms clamps to 0. The sleep is only
						// recomputed when a canvas was obtained.
						sleeptime=1000/25 - (System.currentTimeMillis()-time);
						if(sleeptime<0) sleeptime=0;
					}
				}
			}
		}
	}
	@Override
	public void onDraw(Canvas canvas){
		// Only RUNNING and OVER draw a scene; any other state shows just the score line below.
		switch(gameStatus){
		case RUNNING:
				canvas.drawBitmap(bgBit,0,0,paint);
				canvas.drawBitmap(player.tailBit,Player.tailSrcRect[0],Player.tailDrawRect[0],paint);
				canvas.drawBitmap(player.tailBit,Player.tailSrcRect[1],Player.tailDrawRect[1],paint);
				// World coordinates become screen coordinates by subtracting the camera position.
				canvas.drawBitmap(player.bitmap,Player.pos[0]-GameCamera.pos[0],Player.pos[1]-GameCamera.pos[1],paint);
				for(Obstacle ob:obs){
					// Each obstacle is drawn twice. The upper piece ends offset above the gap
					// centre pos[1], and the lower piece starts offset below it, leaving a gap of
					// 2*offset = 200 px. Its y is not shifted by the camera.
					canvas.drawBitmap(Obstacle.bitmap,ob.pos[0]-GameCamera.pos[0],ob.pos[1]-Obstacle.offset-Obstacle.height,paint);
					canvas.drawBitmap(Obstacle.bitmap,ob.pos[0]-GameCamera.pos[0],ob.pos[1]+Obstacle.offset,paint);
				}
				for(Coin c:coins){
					canvas.drawBitmap(Coin.bitmap,c.pos[0]-GameCamera.pos[0],c.pos[1]-GameCamera.pos[1],paint);
				}
				
		break;
		case OVER:
			paint.setColor(Color.LTGRAY);
			canvas.drawText("GAME OVER", 2*WIDTH/5, HEIGHT/3, paint);
			SharedPreferences.Editor editor = prefs.edit(); 
			// Adds score to total in memory once a game, however often this screen is drawn, and stores it.
			if(!scoreAdded){ total+=score; scoreAdded=true; }
			// The total is written and committed on every redraw of this screen, not just once.
			editor.putInt("total",total);
			if(score>highScore){
			    highScore=score;
				editor.putInt("highscore",score); 
				editor.putInt("total",total);
			}
			editor.commit();
			canvas.drawBitmap(restartBit,restartButtonX,restartButtonY,paint);
			canvas.drawBitmap(titleBit,titleButtonX,titleButtonY,paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(42);
			canvas.drawText("high score: "+highScore, 30, 2*HEIGHT/7, paint);
			canvas.drawText("total Coins: "+total, 30, 3*HEIGHT/7, paint);
		break;
		}
		//DRAW SCORE:
		paint.setColor(Color.WHITE);
		paint.setTextSize(42);
		canvas.drawText("score: "+score, 30, HEIGHT/7, paint);
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// SurfaceView skips onDraw by default; this enables it, so postInvalidate leads to a draw.
		setWillNotDraw(false); 
		// Also called from onTouch to restart: init resets all state, then a fresh thread starts.
		// _thread must exist before init, which sets it running.
		gameStatus = RUNNING;
		_thread = new PanelThread(getHolder(), this);
		_thread.setRunning(true);
		init();
		_thread.start();
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			_thread.setRunning(false);
			// Waits for the loop to leave its current pass, so no update runs once the surface is
			// gone.
			_thread.join();
		} catch (InterruptedException e) {
		}
	}	
	@Override 
	public boolean onTouch(View v, MotionEvent event) {
		// Touches change isRising in any state, including on the game-over screen.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			Player.isRising=true;
			break;
		case MotionEvent.ACTION_UP:			
			Player.isRising=false;
			if(gameStatus==OVER) {
				float x = event.getX();
				float y = event.getY();
				// Bounds are exclusive, so a tap exactly on a button edge misses.
				if(x>restartButtonX && x<(restartButtonX+restartButtonWidth) && y>restartButtonY && y<(restartButtonY+restartButtonHeight)){
					surfaceCreated(this.getHolder());
				}else if(x>titleButtonX && x<(titleButtonX+titleButtonWidth) && y>titleButtonY && y<(titleButtonY+titleButtonHeight)){
					((Activity)this.getContext()).finish();
				}
			}
			break;
		}
		// Consuming the touch makes ACTION_UP arrive after ACTION_DOWN.
		return true;
	}
	
	/**
	 * Holds the player's physics and a two-part tail. The tail is a window, tailWidth wide, that
	 * slides tailSpeed px per frame across the rainbow bitmap.
	 */
	static class Player{
		private static final int MAX_VERTICAL_SPEED = 12;
		static int width = 25;
		static int height = 25;
		
		static int tailBitWidth = 0;
		static int tailBitHeight = 0;
		static int tailWidth = 0;
		static int tailHeight = 0;
		static float[] pos = new float[2];
		static float[] vel = new float[2];
		static boolean isRising;
		Bitmap bitmap;
		Bitmap tailBit;
		static int[] tailSrcLeft = new int[2];
		static int[] tailSrcRight = new int[2];
		static int[] tailDrawLeft = new int[2];
		static int[] tailDrawRight = new int[2];
		static Rect[] tailSrcRect = new Rect[2];
		static Rect[] tailDrawRect = new Rect[2];
		static int leftRect=0;
		static float tailSpeed = 0;

		void init(){
			isRising=false;
			pos[0] = 10;
			pos[1] = 10;
			vel[0] = initialScrollSpeedX;
			vel[1] = 0;
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.doge);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			tailBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.rainbow);
			tailBitWidth = tailBit.getWidth();
			tailBitHeight = tailBit.getHeight();
			// The tail is sized from the player bitmap: a 100 px wide player gets a 56 px tail.
			tailWidth = width - 44; //to scale according to player size
			tailHeight = height - 12;
			tailSrcLeft[0]=tailBitWidth;
			tailSrcRight[0]=tailBitWidth+tailWidth;	
			tailSrcLeft[1]=tailWidth;
			tailSrcRight[1]=tailWidth+tailWidth;
			tailDrawLeft[0]=0;
			tailDrawRight[0]= (int) (pos[0]+tailWidth);
			tailDrawLeft[1]=0;
			tailDrawRight[1]=(int) (pos[0]+tailWidth);
			tailSrcRect[0]=new Rect(tailSrcLeft[0],0,tailSrcRight[0],tailBitHeight);
			// Tail draw rects use screen x from the left edge, and y from 4 px below the player
			// top to 8 px above its bottom.
			tailDrawRect[0]=new Rect(tailDrawLeft[0],(int) (pos[1])+4,tailDrawRight[0],(int) (pos[1]+height-8));
			tailSrcRect[1]=new Rect(tailSrcLeft[1],0,tailSrcRight[1],tailBitHeight);
			tailDrawRect[1]=new Rect(tailDrawLeft[1],(int) (pos[1])+4,tailDrawRight[1],(int) (pos[1]+height-8));
			leftRect = 0;
			// 25/5 gives 5 px of tail scroll per frame.
			tailSpeed = vel[0]/5;
		}
		public  Player(){
			init();
		}
		static void update(){
			if(isRising){
				// Rising subtracts 5 only while velocity is above -12, and gravity adds 1.5 only
				// while below 12. From 0 while rising: -3.5, -7, -10.5, -14, -12.5, -11, -14.5, so
				// the rise speed hovers near -11 to -14.5. A fall stops growing at 12.
				if(vel[1]>-MAX_VERTICAL_SPEED)vel[1]-=5;
			}
			if(vel[1]<MAX_VERTICAL_SPEED) vel[1]+=1.5;
			pos[0]+=vel[0];
			pos[1]+=vel[1];
			// Once source rect 0 runs past the bitmap's right edge, it is clipped. Rect 1 then
			// restarts at x 0 to fill the rest of the tail width, and the two swap roles through
			// leftRect when rect 0 has fully left the bitmap. The else branch mirrors this.
			if(leftRect==0){
				// The int += float assignment truncates; with tailSpeed 5 the step is exactly 5.
				tailSrcLeft[0]+=tailSpeed;
				tailSrcRight[0]+=tailSpeed;
				if(tailSrcRight[0]>tailBitWidth) {
					tailSrcRight[0]=tailBitWidth;
					tailDrawRight[0]=tailBitWidth-tailSrcLeft[0];
					tailSrcLeft[1]=0;
					tailSrcRight[1]=tailWidth-tailDrawRight[0];
					tailDrawLeft[1]=tailDrawRight[0];
					tailDrawRight[1]=tailWidth;
					if(tailSrcLeft[0]>tailBitWidth) leftRect=1;
				}
			}else{
				tailSrcLeft[1]+=tailSpeed;
				tailSrcRight[1]+=tailSpeed;
				if(tailSrcRight[1]>tailBitWidth) {
					tailSrcRight[1]=tailBitWidth;
					tailDrawRight[1]=tailSrcRight[1]-tailSrcLeft[1];
					tailSrcLeft[0]=0;
					tailSrcRight[0]=tailWidth-tailDrawRight[1];
					tailDrawLeft[0]=tailDrawRight[1];
					tailDrawRight[0]=tailWidth;
					if(tailSrcLeft[1]>tailBitWidth) leftRect=0;
				}
			}
			tailSrcRect[0]=new Rect(tailSrcLeft[0],0,tailSrcRight[0],tailBitHeight);
			tailSrcRect[1]=new Rect(tailSrcLeft[1],0,tailSrcRight[1],tailBitHeight);
			tailDrawRect[0]=new Rect(tailDrawLeft[0],(int) (pos[1])+4,tailDrawRight[0],(int) (pos[1]+height-8));
			tailDrawRect[1]=new Rect(tailDrawLeft[1],(int) (pos[1])+4,tailDrawRight[1],(int) (pos[1]+height-8));
		}
	}
	/**
	 * Its y velocity is 0, so pos[1] stays 0 and only x scrolls.
	 */
	private static class GameCamera{
		static float[] pos = new float[2];
		static float[] vel = new float[2];
		void init(){
			pos[0] = 0;
			pos[1] = 0;
			vel[0] = initialScrollSpeedX;
			vel[1] = 0;
		}
		public GameCamera(){
			init();
		}
		static void update(){
			pos[0]+=vel[0];
			pos[1]+=vel[1];
		}
	}
	
	/**
	 * Obstacles are spaced obstacleDist apart, and lastX is the x of the furthest one placed.
	 * Because its fields are static, the same values carry over into the next game until init
	 * resets them.
	 */
	static class ObstacleList extends ArrayList<Obstacle>{
		static Random rand = new Random();
		static final int initialObstacleDist = 1000;
		static int obstacleDist = initialObstacleDist;
		static float lastX = WIDTH;
		static float mid;
		void init(){
			lastX = WIDTH + obstacleDist;
			// nextInt needs a positive bound, so HEIGHT must be at least 1 here, and at least 3
			// for newMid.
			mid =rand.nextInt((int)HEIGHT);
			this.clear();
	    	obs.add(new Obstacle(lastX,mid));
	    	coins.add(new Coin(lastX,mid));
			lastX+=obstacleDist;
			newMid();
	    	obs.add(new Obstacle(lastX,mid));
	    	coins.add(new Coin(lastX,mid));
	    	newMid();
		}
		
		/**
		 * Moves mid by a random step of 0 to HEIGHT/3 - 1, up or down, until it lies strictly
		 * inside (0, HEIGHT). A rejected value is not undone; the walk continues from it. With
		 * HEIGHT 600: 550+150 = 700 fails, then 700-120 = 580 passes.
		 */
		static float newMid(){ 
			while(true){
				if(rand.nextBoolean()){
					mid+= rand.nextInt((int) (HEIGHT/3));
				}else{
					mid-= rand.nextInt((int) (HEIGHT/3));
				}
				if(mid>0 && mid < HEIGHT)break;
			}
			return mid;
		}
		void update(){
			//goes off continuously at fixed intervals of obstacleDist
			for(Obstacle ob:this){
				// Once an obstacle is fully left of the camera, it is reused obstacleDist past the
				// last placed one. It takes the next mid, and a new coin sits at its gap centre.
				if(ob.pos[0]+Obstacle.width<GameCamera.pos[0]){
					lastX+=obstacleDist;
					
					ob.pos[0]=lastX;
					ob.pos[1]=newMid(); //used a mid for obstacles and coins
					coins.add(new Coin(lastX,mid));
				}
				// Checks for x overlap, then a hit if the player's top is above the gap or its
				// bottom is below it. With mid 300 the gap is 200 to 400, so a 60 px player at y
				// 350 ends at 410 and hits.
				if((Player.pos[0]+Player.width>ob.pos[0]) && (Player.pos[0]<(ob.pos[0]+Obstacle.width))){
					if(Player.pos[1]<(ob.pos[1]-Obstacle.offset)){
						//get barked at
						hit();
					}else if(Player.pos[1]+Player.height>(ob.pos[1]+Obstacle.offset)){
						hit();
					}
				}
			}
		}
	}
	/**
	 * Runs on the loop thread. That pass still finishes its updates and postInvalidate, so the
	 * game-over screen gets drawn before the loop exits.
	 */
	static void hit(){
		sp.play(barkSound, 100, 100, 1, 0,1f);
		_thread.setRunning(false);
		gameStatus=OVER;
	}
	
	/**
	 * Unlike ObstacleList, this class keeps its own instance rand, mid and lastX. Coins placed by
	 * obstacles do not move this lastX.
	 */
	static class CoinList extends CopyOnWriteArrayList<Coin>{ // onDraw walks it while the loop thread adds
		Random rand = new Random();
		static final int initialCoinDist = 300;
		int coinDist = initialCoinDist;
		float lastX = WIDTH;
		float mid;
		void init(){
			lastX = WIDTH;
			mid =rand.nextInt((int)HEIGHT);
			this.clear();
			// Places coins every 300 px from WIDTH up to just below 2*WIDTH. With a width of 1000
			// there are four, at 1000, 1300, 1600 and 1900.
			while(lastX<WIDTH*2){
	    		coins.add(new Coin(lastX,mid));
	    		newMid();
				lastX+=coinDist;
			}
		}
		float newMid(){
			while(true){
				if(rand.nextBoolean()){
					mid+= rand.nextInt((int) (HEIGHT/3));
				}else{
					mid-= rand.nextInt((int) (HEIGHT/3));
				}
				if(mid>0 && mid < HEIGHT)break;
			}
			return mid;
		}
		void update(){
			//goes off continuously at fixed intervals of coinDist
			for(Iterator<Coin> i = this.iterator();i.hasNext();){	
				Coin c = i.next();
				// A coin that has passed fully left of the camera is moved coinDist beyond the
				// furthest coin.
				if(c.pos[0]+Coin.width<GameCamera.pos[0]){
					lastX+=coinDist;
					
					c.pos[0]=lastX;
					c.pos[1]=newMid();
				}
				// When the player's box overlaps the coin's box, the coin is moved ahead instead
				// of removed, and the score goes up by one.
				if((Player.pos[0]+Player.width>c.pos[0]) && (Player.pos[0]<(c.pos[0]+Coin.width))
						&& (Player.pos[1]+Player.height>c.pos[1]) && (Player.pos[1]<(c.pos[1]+Coin.height))){
					lastX+=coinDist;
					c.pos[0]=lastX;
					c.pos[1]=newMid();
					score++;
					sp.play(coinGetSound, 0.2f, 0.2f, 1, 0,1.1f);
				}
			}
		}
	}

	/**
	 * Its bitmap and size are read when the class is first used, so context must already be set.
	 */
	private static class Coin {
		final static float offset = 50;
        static Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.coin_back);
		final static float width = bitmap.getWidth();
		final static float height = bitmap.getHeight();
		float[] pos = new float[2];
	    public Coin(float x, float y) {
	        pos[0] = x;
	        pos[1] = y;
	    }
	}
	
	private static class Obstacle {
		/**
		 * Half the height of the gap that the player must pass through.
		 */
		final static float offset = 100;
        static Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.building);
		final static float width = bitmap.getWidth();
		final static float height = bitmap.getHeight();

		float[] pos = new float[2];
	    public Obstacle(float x, float y) {
	        pos[0] = x;
	        pos[1] = y;
	    }
	}
	
}
