/*
 * Posted at the end of each frame while pendingClose is set; it stops sound channels 0 to 3 and
 * then closes dialogReady through resetDialogReady.
 */
package app.game;

final class DismissAltThread extends Thread

{

    final GameView owner;

    DismissAltThread(GameView owner)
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
