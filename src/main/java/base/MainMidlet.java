/*
 * Runs the MIDlet lifecycle. Each startApp shows or resumes a splash canvas until dispGLogo is
 * set. After that, the first startApp creates the game loop, shows its canvas and runs it on a new
 * thread. pauseApp freezes the loop, stops music and clears keys, and startApp unfreezes it.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

    static MainMidlet midlet;//游戏本身的实例MIDlet.

    /**
     * Built once; the null check in startApp keeps pause and resume from starting a second loop
     * thread.
     */
    private static GameLoop gameLoop;

    public static boolean dispGLogo = false;
    public static SplashCanvas splash=null;

    private AlwaysUnequal alwaysUnequal;


    public MainMidlet() {
        midlet = this;
        alwaysUnequal = new AlwaysUnequal();
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);//撤销Display

        notifyDestroyed();//通知应用进入销毁状态

        gameLoop = null;
    }

    protected void pauseApp() {
        GameLoop.frozen = true;

        GameLoop.bgmTimerActive = true;

        GameCanvas.stopMusic();

        GameCanvas.clearKeys();
    }
   
    protected void startApp() throws MIDletStateChangeException {

        // Until dispGLogo is true, startApp either creates and begins the splash or, on a later
        // call, re-notifies the existing one, and never touches the game loop.
        if (!dispGLogo) {
            if (splash == null) {
                splash=new SplashCanvas();//创建显示进度画布对象
                splash.begin(true, Display.getDisplay(this), this);
                return;
            }
            splash.showNotify();
            return;
        }

        // Only the first call after dispGLogo is set reaches here with a null loop; later resumes
        // just unfreeze it.
        if (gameLoop == null) {
            gameLoop = new GameLoop();

            Display.getDisplay(this).setCurrent(GameLoop.canvas);//设置主类的Canvas显示

            Thread mainThread = new Thread(gameLoop);//建立主线程
            mainThread.start();//开始线程
        }

        GameLoop.frozen = false;//继续运行

    }
   
}
