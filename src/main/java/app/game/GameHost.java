/*
 * Abstract callbacks a game host implements for lifecycle events, per-frame drawing with a
 * Renderer, and activity results answered with a boolean.
 */
package app.game;

import android.content.Intent;

import com.a.game.Renderer;

public abstract class GameHost {

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStart();

    public abstract void onDestroy();

    public abstract void onDraw(Renderer renderState);

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
