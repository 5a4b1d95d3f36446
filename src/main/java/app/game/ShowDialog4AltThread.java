/*
 * Posted while the loop waits on pendingDialog4 with multiInputShown false; runs showDialog4.
 */
package app.game;

final class ShowDialog4AltThread extends Thread

{

    final GameView owner;

    ShowDialog4AltThread(GameView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.showDialog4();
    }

}
