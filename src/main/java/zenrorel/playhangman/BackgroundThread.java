package zenrorel.playhangman;

import android.util.Log;

/**
 * 
 * BackgroundThread loads word categories asynchronously. 
 * Thread created once with MainActivity
 *
 */
class BackgroundThread extends Thread {

	/**
	 * These flags are set from the UI thread and read in the loop, so a change can take up to one
	 * 500 ms sleep to be seen.
	 */
	private volatile boolean running = true;
	private volatile boolean refreshPending = false; 

	private void sleepInterval() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Log.e("BackgroundThread", "Exception in sleepInterval");
			e.printStackTrace();
		}
	}
	
	public void stopThread(){
		running = false;
	}

	boolean isRunning() { return running; }

	/**
	 * The name is not used. Repeated requests before the next cycle collapse into one refresh.
	 */
	public void requestRefresh(String name) {

		refreshPending = true;
	}

	@Override
	public void run() {

		setName("BackgroundThread");

		while (true) {
			sleepInterval();
			
			if (!running)
				return;
			
			if (refreshPending == true) {
				// Cleared before the work, so a request made during the work brings one more cycle.
				refreshPending = false;
				MainActivity.gameData.loadCategory(true);
				MainActivity.gameData.precomputeSyllables();
			}
		}	
	}
}
