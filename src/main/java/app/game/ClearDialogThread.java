/*
 * Posted at the end of each frame while pendingResume is set; it stops sound channels 0 to 3 and
 * then clears the owner's dialogReady gate.
 */
package app.game;

final class ClearDialogThread extends Thread

{

    final GameView owner;

    ClearDialogThread(GameView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        for (int c = 0; c < 4; c++) {
            SoundManager.stop(c);
        }
        owner.clearDialogReady();
    }
    
}
