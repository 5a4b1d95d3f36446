/*
 * Posted while the loop waits on pendingClose with quitDialogShown false; it stops channels 0 to 3
 * and then closes dialogReady through resetDialogReady.
 */
package app.game;

final class DismissThread extends Thread

{

    final GameView owner;

    DismissThread(GameView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        for (int c = 0; c < 4; c++) {
            SoundManager.stop(c);
        }
        owner.resetDialogReady();
        
    }

}
