package com.valvirio.android_googleplay.field;

import android.content.Intent;
import app.game.GameHost;
import app.game.GameView;
import app.game.Hud;
import app.game.Painter;
import com.a.game.Renderer;

/**
 * The game's one scene. GameView calls onPause once when it becomes current, onResume every frame
 * (the tick), onDraw every frame and onStart while a dialog is pending. The game's modes and state
 * join it as their parts come into the build.
 */
public class GameData extends GameHost
{
	/** The game-side drawing API, bound to the engine's Renderer on each frame. */
	public static Painter painter;
	/** The top-level mode; the game's modes join it as their parts come into the build. */
	static int phase;

	public GameData()
	{
		painter = new Painter();
	}

	@Override
	public void onPause()
	{
	}

	/** The tick: the swipe figures and HUD scripts latched from this frame's input. */
	@Override
	public void onResume()
	{
		Hud.commitScores();
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	/**
	 * The 800x480 layout is scaled by the screen ratio and centred, the offset being the letterbox
	 * margin that GameView.toScreenX/Y take off touches.
	 */
	@Override
	public void onDraw(Renderer renderState)
	{
		painter.renderState = renderState;
		renderState.canvas.drawColor(0xFF000000);
		float ratio = GameView.getScreenRatio();
		painter.setPosition((GameView.getScreenWidth() - (int)(800f * ratio)) / 2,
				(GameView.getScreenHeight() - (int)(480f * ratio)) / 2);
		Hud.render(painter);
		painter.present();
	}

	/** No purchase flow is open yet, so no result is taken here. */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/** Flow 130 sets -1 once it has handed the save over. */
	public static void setPhase(int next)
	{
		phase = next;
	}

	// The launcher's lifecycle calls; the game's state saves and frees itself here once it joins.
	public static void pause()
	{
	}

	public static void resume()
	{
	}

	public static void shutdown()
	{
	}

	public static void release()
	{
	}

	public static void dispose()
	{
	}
}
