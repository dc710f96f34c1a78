/*
 * Timer task that repaints the shared GameCanvas on each run.
 */
import java.util.TimerTask;

class RepaintTask extends TimerTask {
   /**
    * Static, so each new task replaces the canvas used by all tasks.
    */
   private static GameCanvas container;
   
   RepaintTask(GameCanvas cont) {
      container = cont;
   }
   
   public void run() {
      container.repaint();
   }
}
