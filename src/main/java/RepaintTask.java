import java.util.TimerTask;

/**
 * Periodic timer task that asks {@link MainCanvas} to repaint.
 *
 * <p>The class verifies that the canvas is running and, in one mode, skips
 * the frame when the task runs late.</p>
 */

class RepaintTask extends TimerTask {
	
		// The parent canvas whose state we inspect before asking for a repaint.
	private final MainCanvas canvas;
	

	RepaintTask (MainCanvas canvas) {
		this.canvas = canvas;
	}
	
	public void run () {
		
		if (MainCanvas.isRunning(canvas) == false) {
			return;
		}
		
		// In mode 3, skip this tick if the task runs later than the interval.
		if (MainCanvas.getPeriod(canvas) == 3) {
			
			// The dropped tick skips update() as well, so game logic loses that step too and late
			// ticks do not pile up.
			long lateness = Actor.currentTime() - scheduledExecutionTime();
			if (lateness >= MainCanvas.getInterval(canvas)) {
				return;
			}
		}
		
		canvas.update();
		
		// update() has already run. Only drawing is skipped, and serviceRepaints makes the paint
		// finish before run returns.
		if (MainCanvas.isFired(canvas) == false) {
		canvas.repaint();
		canvas.serviceRepaints();
		}
	}
}
