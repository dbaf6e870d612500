import javax.microedition.lcdui.Graphics;

//a screen run by the canvas: started once when shown, updated and painted every frame
abstract class BaseScreen {
    protected abstract void init();

    //hidden: the canvas or the MIDlet went to the background; false when it is back
    protected abstract void onShowChanged(boolean hidden);

    protected abstract void update();

    protected abstract void handleKey(int keyCode);

    protected abstract void paint(Graphics g);
}
