/*
 * Posted while the loop waits on pendingDialog3 with webDialogShown false; runs showDialog3.
 */
package app.game;

final class ShowDialog3AltThread extends Thread

{

    final GameView owner;

    ShowDialog3AltThread(GameView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.showDialog3();
    }

}
