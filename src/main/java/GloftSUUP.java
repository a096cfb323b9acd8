/*
 * MIDlet entry point: constructing it records the instance and bumps a counter, and the first
 * startApp builds the single GameCanvas that later starts reuse.
 */
import javax.microedition.midlet.MIDlet;

public class GloftSUUP extends MIDlet {
    public static long launchCount = -44739962589500707L;
    public static GameCanvas controller;
    static GloftSUUP instance;

    public GloftSUUP() {
        instance = this;
        launchCount += 1;
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // startApp can run again after a pause, so this null check keeps one canvas.
        if (controller == null) {
            controller = new GameCanvas(this);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (instance != null) {
            instance = null;
        }
        notifyDestroyed();
    }
}
