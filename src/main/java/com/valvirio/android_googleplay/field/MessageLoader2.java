/*
 * Loads message text into BattleCommands and chooses what to show. loadOrbMessage() loads the orb
 * processing file, then either opens a window for the head of EventQueue or falls back to
 * loadMessageByType(), which clears the messages and loads the file chosen by pendingRequest.
 * fromOrb records which of the two loads last succeeded, and isReady() combines it with
 * checkProcMessage.
 */
package com.valvirio.android_googleplay.field;

final class MessageLoader2 {

	private static boolean fromOrb;

	/**
	 * Returns false only when the orb file cannot be read, after showing the error. If there is no
	 * pending event, the orb text is replaced by the file for the requested type.
	 */
	public static boolean loadOrbMessage() 
	{
		boolean bRet = false;

		byte[] data = ActorRegistry.readFile(File_OrbProcMessage);
		if (data == null){
			ActorRegistry.showError(ActorRegistry.errorMessages[0]);
		}else{
			// 指定ファイルのテキスト取得
			BattleCommands.loadMessages(data);
			fromOrb = true;
			checkProcMessage = 0;
			// キューイベントが無い場合
			if (!playPendingEvent()){
				// 指定のメッセージ設定
				loadMessageByType();
			}

            bRet = true;
		}
		return bRet;
	}

	public static void loadMessageByType() {
		// 前回のメッセージクリア
		BattleCommands.clearMessages();

		byte[] data = null;

		// Type 1 leaves the messages cleared and loads nothing. Types 2, 3 and any unlisted value
		// leave data null and reach the error branch.
		int type = MessageLoader2.pendingRequest;

		if (type == 0) {
			// メニュー
			data = ActorRegistry.readFile(File_MenuMessage);
		} else if (type == 1) {
			// 読み込むメッセージなし
			return;
		} else if (type == 4) {
			// プレゼントボックス
			data = ActorRegistry.readFile(File_PresentBoxMessage);
		} else if (type == 5) {
			// リクエストボード
			data = ActorRegistry.readFile(File_RequestBoardMessage);
		} else if (type == 6) {
			// キャンペーン
			data = ActorRegistry.readFile(File_CampainMessage);
		} else if (type == 7) {
			// クエスト結果
			data = ActorRegistry.readFile(File_QuestResultMessage);
		}


		if (data == null){
			ActorRegistry.showError(ActorRegistry.errorMessages[0]);
		}else{
			BattleCommands.loadMessages(data);
			fromOrb = false;
		}
	}

	/**
	 * メッセージ読み込み完了か
	 * @return	true	ｵｰﾌﾞメッセージ:完了
	 * 							指定タイプメッセージ:ｵｰﾌﾞメッセージ渡し後
	 */
	public static boolean isReady() {
		// update() runs on every poll. With checkProcMessage 0 the result is fromOrb, so it is
		// false after a type-based load; any other value gives true.
		BattleCommands.update();
		return (checkProcMessage == 0 ? fromOrb : true);
	}

	/**
	 * 保留中の特殊イベントをキューに積む
	 * 
	 * @return	true	保留中のイベントがある
	 * 				false	保留中のイベントが無い
	 */
	public static boolean playPendingEvent() {
		boolean isEvent = false;

		// Only slot 0 is examined. States 1 to 5 each open their own window. State 0 reports no
		// event. Any other state value still reports an event without opening a window.
		if (EventQueue.queueSize > 0) {
			switch(EventQueue.getState(0)) {
			case 0:
				return isEvent;
			case 1:
				BattleCommands.openWindow(1680, 0, 0);
				break;
			case 2:
				BattleCommands.openWindow(1681, 0, 0);
				break;
			case 3:
				BattleCommands.openWindow(1682, 0, 0);
				break;
			case 4:
				BattleCommands.openWindow(1683, 0, 0);
				break;
			case 5:
				BattleCommands.openWindow(1684, 0, 0);
				break;
			}
			isEvent = true;
		}
		return isEvent;
	}

	/** オーブ処理メッセージチェック番号 */
	public static int checkProcMessage = 0;

	/** ファイル読み込み指定タイプ */
	public static int pendingRequest;

	/** 読み込みファイル */
	private static final String File_OrbProcMessage = "Message/OrbProcMessage.txt";
	private static final String File_MenuMessage = "Message/MenuMessage.txt";
	private static final String File_PresentBoxMessage = "Message/PresentBoxMessage.txt";
	private static final String File_RequestBoardMessage = "Message/RequestBoardMessage.txt";
	private static final String File_CampainMessage = "Message/CampaignMessage.txt";
	private static final String File_QuestResultMessage = "Message/QuestResultMessage.txt";
}
