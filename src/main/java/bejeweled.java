/*
 * MIDlet that runs the game on its own thread. postEvent packs input, pause and resume events into
 * a fixed queue of longs. run() drains that queue under the shared lock, then advances the scene
 * by game time, repaints, and works through the pending actors. pauseGame records when the pause
 * began and posts a pause event; startGame later moves startTime forward by the paused span, so
 * game time excludes pauses. The constructor registers the creating thread in lock slot 0, and
 * startGame registers the game thread in the next slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class bejeweled extends MIDlet implements Runnable {
   /**
    * Up to 8 packed events, with the oldest at index 0; an entry is removed by shifting the later
    * entries down.
    */
   public long[] eventQueue = new long[8];
   public int queueSize;
   public volatile boolean destroyed;
   public volatile boolean pausing;
   public volatile boolean suspended;
   public boolean dispatching = false;
   public boolean launchRequested = false;
   public String platformUrl = "";
   public int startTime = (int)System.currentTimeMillis();
   /**
    * -1 means not paused; otherwise it holds the wall-clock time the pause began.
    */
   public int pauseTime = -1;
   public int resumeTime;
   public boolean repaintPending = false;
   public boolean wasMuted;
   public boolean starting;
   public boolean resumeNeeded = false;
   public Thread gameThread;

   public final void startApp() {
      this.startGame();
   }

   public final void pauseApp() {
      this.pauseGame();
   }

   public final void pauseGame() {
      int curTime = (int)System.currentTimeMillis();
      // Only the first pause is recorded, so repeated pause calls do not move the start of the
      // paused span.
      if (this.pauseTime == -1) {
         this.pauseTime = curTime;
      }

      // No event is posted before run() clears starting, after destroy, or while a pause is
      // already under way.
      if (!this.suspended && !this.pausing && !this.starting && !this.destroyed) {
         this.postEvent((short)5, (short)0, (short)0, (short)0);
      }

   }

   public final void destroyApp(boolean unconditional) {
      if (!this.destroyed) {
         this.destroyed = true;
         if (GameGlobals.mainLoop.status != 54) {
            GameGlobals.mainLoop.terminate();
         }

      }
   }

   public final void shutdown() {
      this.destroyed = true;
      if (GameGlobals.mainLoop.status != 54) {
         GameGlobals.mainLoop.terminate();
      }

      GameGlobals.getPlayer().release();
      System.gc();
      // platformRequest errors are swallowed so that notifyDestroyed is still reached.
      if (this.launchRequested) {
         try {
            this.platformRequest(this.platformUrl);
         } catch (Exception e) {
         }
      }

      this.notifyDestroyed();
   }

   public void run() {
      GameGlobals.canvas = new MainCanvas();
      GameGlobals.needsRepaint = false;
      Display.getDisplay(this).setCurrent(GameGlobals.canvas);
      // Clearing starting is what later allows pauseGame to post events and stops startGame from
      // creating another thread.
      this.starting = false;

      while(!this.destroyed) {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }

         // The queue is drained under the lock so that postEvent on another thread cannot append
         // while entries are being shifted.
         GameUtil.acquireLock();

         while(this.queueSize > 0 && !this.dispatching) {
            // Entry layout: type in bits 48..63, parameter in bits 16..47.
            short type = (short)(this.eventQueue[0] >>> 48);
            // This holds param1 in the high 16 bits and param2 in the low 16; param3 is dropped.
            // postEvent(1, 0, 53, x) gives param 53.
            int param = (int)((this.eventQueue[0] & 0xffffffff0000L) >>> 16);
            if (this.queueSize > 1) {
               for(int i = 0; i < 7; ++i) {
                  this.eventQueue[i] = this.eventQueue[i + 1];
               }
            }

            --this.queueSize;
            // Types 1 and 2 carry raw key codes that mapKey converts first, while 3 and 4 arrive
            // already mapped; 1 and 3 go to the canvas and 2 and 4 go to the main loop.
            switch(type) {
            case 1:
               MainCanvas.handleKey(MainCanvas.mapKey(param));
               break;
            case 2:
               GameGlobals.mainLoop.onKey(MainCanvas.mapKey(param), true);
               break;
            case 3:
               MainCanvas.handleKey(param);
               break;
            case 4:
               GameGlobals.mainLoop.onKey(param, true);
               break;
            case 5:
               this.suspended = false;
               this.pausing = true;
               Actor pausedScene = (Actor)GameGlobals.root.refs[1];
               // The scene is paused only if its bytes[1] flag shows it is not already paused.
               if (pausedScene.bytes[1] == 0) {
                  pausedScene.refresh();
                  pausedScene.setPaused(true);
               }
               break;
            case 6:
               // This is recorded even when not pausing; it starts the 2-second window of forced
               // refreshes further down.
               this.resumeTime = (int)System.currentTimeMillis();
               if (this.pausing) {
                  Actor resumedScene = (Actor)GameGlobals.root.refs[1];
                  resumedScene.refresh();
                  if (resumedScene.bytes[1] != 0) {
                     resumedScene.refresh();
                     resumedScene.setPaused(false);
                  }
                  // This restores the mute state that postEvent saved when the pause was posted.
                  GameGlobals.getPlayer().setMuted(this.wasMuted);

                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                  }

                  this.pausing = false;
                  this.repaintPending = true;
               }
               break;
            case 7:
               GameGlobals.needsRepaint = true;
               GameUtil.getScene().refresh();
               break;
            }
         }

         this.dispatching = false;
         GameGlobals.releaseThread();
         // A pending restart runs startGame only once the canvas is actually visible.
         if (this.resumeNeeded && GameGlobals.canvas.isShown()) {
            this.resumeNeeded = false;
            this.startGame();
         }

         // While paused, no simulation or repaint happens; the loop only polls every 100 ms for
         // queued events.
         if (this.pausing) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
            continue;
         }

         int timeNow = (int)System.currentTimeMillis();
         GameUtil.acquireLock();
         MainCanvas canvas = GameGlobals.canvas;
         int elapsed;
         // While paused, elapsed stays frozen at the moment the pause began.
         if (this.pauseTime == -1) {
            elapsed = (int)System.currentTimeMillis() - this.startTime;
         } else {
            elapsed = this.pauseTime - this.startTime;
         }
         Actor scene = GameUtil.getScene();
         int delta = elapsed - canvas.lastFrameTime;
         int heldKey = scene.ints[1];
         int timer = scene.ints[0];
         int nextTimer = timer;
         // While a key is held, resend its message every 150 ms of game time.
         if (heldKey != 0) {
            // Integer.MAX_VALUE marks a freshly held key. Restarting at -350 means the first
            // repeat comes after about 500 ms of game time, since it must climb past 150, and
            // later repeats come about every 150 ms.
            if (timer == Integer.MAX_VALUE) {
               nextTimer = -350;
            } else {
               nextTimer = timer + delta;
               if (nextTimer > 150) {
                  Actor receiver = (Actor)scene.refs[4];
                  int message = heldKey;
                  // The table in scene.refs[7] replaces the key with a different message wherever
                  // its entry is nonzero.
                  if (((short[])scene.refs[7])[heldKey] != 0) {
                     message = ((short[])scene.refs[7])[heldKey];
                  }
                  receiver.dispatch(receiver, -119, message);
                  nextTimer = 0;
               }
            }
         }
         scene.ints[0] = nextTimer;
         ((Actor)scene.refs[6]).update(elapsed, delta);
         canvas.lastFrameTime = elapsed;
         GameGlobals.needsRepaint = true;
         GameGlobals.releaseThread();
         if (this.destroyed) {
            return;
         }

         // For 2 s after a resume, the scene is refreshed and repainted on every frame.
         if (timeNow - this.resumeTime < 2000) {
            GameGlobals.needsRepaint = true;
            GameUtil.getScene().refresh();
         }

         // serviceRepaints forces the paint to finish before the loop continues; its exceptions
         // are ignored.
         if (GameGlobals.needsRepaint && GameGlobals.layout.ints[2] > 0) {
            GameGlobals.canvas.repaint();

            try {
               GameGlobals.canvas.serviceRepaints();
            } catch (Exception e) {
            }
         }

         GameUtil.acquireLock();
         Vector pendingActors = (Vector)GameGlobals.root.refs[6];

         // Actors are processed in order. An actor that is not yet done stays at the head and
         // blocks the rest until a later pass, and each one is removed only after it reports done.
         while(!pendingActors.isEmpty()) {
            Actor next = (Actor)pendingActors.elementAt(0);
            next.process();
            if (!next.isDone()) {
               break;
            }

            pendingActors.removeElement(next);
         }

         GameGlobals.releaseThread();
      }

   }

   public final void postEvent(short eventType, short param1, short param2, short param3) {
      // While suspended or pausing, every event is dropped except resume (type 6).
      if (!this.suspended && !this.pausing || eventType == 6) {
         switch(eventType) {
         // On pause, the mute state is saved, the player's first child actor is paused (or, with
         // nothing active, the player is muted), the UI layer is reset, and the queue is emptied
         // so stale input is discarded.
         case 5:
            this.suspended = true;
            this.wasMuted = GameGlobals.getPlayer().isMuted();
            if (GameGlobals.getPlayer().activeCount != 0) {
               Actor player = GameGlobals.getPlayer();
               GameUtil.acquireLock();
               for (int i = 0; i < 1; i++) {
                  ((Actor[])player.refs[1])[i].pause();
               }
               GameGlobals.releaseThread();
            } else {
               GameGlobals.getPlayer().setMuted(true);
            }

            GameUtil.getUiLayer().reset();
            GameUtil.acquireLock();
            this.queueSize = 0;
            GameGlobals.releaseThread();
            break;
         case 6:
            if (GameGlobals.getPlayer().activeCount != 0) {
               Actor player = GameGlobals.getPlayer();
               GameUtil.acquireLock();
               for (int i = 0; i < 1; i++) {
                  if (((Actor[])player.refs[1])[i].isPaused()) {
                     ((Actor[])player.refs[1])[i].resume();
                  }
               }
               GameGlobals.releaseThread();
            }

            GameGlobals.getPlayer().setMuted(false);
         }

         // Key type 1 is refused once 5 entries are queued and other input at 6, so the last slots
         // stay free for pause and resume events, which are accepted up to the full 8.
         int accept = 1;
         GameUtil.acquireLock();
         switch(eventType) {
         case 1:
            if (this.queueSize >= 5) {
               accept = 0;
            }
            break;
         case 5:
         case 6:
            if (this.queueSize >= 8) {
               accept = 0;
            }
            break;
         default:
            if (this.queueSize >= 6) {
               accept = 0;
            }
         }

         if (accept != 0) {
            // The masks stop a negative short from sign-extending into neighbouring fields: param2
            // = -1 contributes only 0xffff0000.
            this.eventQueue[this.queueSize++] = (long)eventType << 48 | (long)param1 << 32 & 0xffff00000000L | (long)param2 << 16 & 0xffff0000L | (long)param3 & 0xffffL;
         }

         GameGlobals.releaseThread();
      }

   }

   public final void startGame() {
      if (this.pauseTime != -1) {
         // Example: paused at 10000 ms and resumed at 13000 ms, startTime moves forward by 3000.
         this.startTime += (int)System.currentTimeMillis() - this.pauseTime;
         this.pauseTime = -1;
      }

      // The first call, made while starting is still true from the constructor, creates the root
      // actor (with this MIDlet in refs[0]), the layout, the main loop and the game thread. It
      // also registers that thread in the lock table before starting it.
      if (this.gameThread == null && this.starting) {
         this.gameThread = new Thread(this);
         GameGlobals.threads[GameGlobals.threadCount] = this.gameThread;
         GameGlobals.threadCount++;
         GameGlobals.root = new Actor(72);
         GameGlobals.root.refs[0] = this;
         GameGlobals.layout = new Actor(new int[] {240, 432, 24}, 30);
         GameGlobals.mainLoop = new Actor(47);
         this.gameThread.start();
      } else {
         // Later calls only resume a paused or suspended game by posting event 6.
         if (this.suspended || this.pausing) {
            this.postEvent((short)6, (short)0, (short)0, (short)0);
         }

      }
   }

   public bejeweled() {
      // The creating thread takes lock slot 0, so indexOfThread returns a dedicated slot for it.
      GameGlobals.threads[GameGlobals.threadCount] = Thread.currentThread();
      GameGlobals.threadCount++;
      this.starting = true;
      GameGlobals.appInstance = this;
      GameGlobals.midlet = this;
   }
}
