/*
 * Posted while the loop waits on pendingDialog1 with inputDialogShown false; runs showDialog1.
 */
package app.game;

final class ShowDialog1Thread extends Thread

{

    final GameView owner;

    ShowDialog1Thread(GameView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
    	owner.showDialog1();
        
    }
    
}
