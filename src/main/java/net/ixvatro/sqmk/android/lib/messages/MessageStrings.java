/*
 * Picks English or Japanese user-facing texts once, when the class is initialized, by comparing
 * the default locale with Locale.JAPAN, and stores them in public static fields. The fields are
 * not final, so any code can overwrite them afterwards. A later change of the default locale is
 * not reflected, because the static block never runs again.
 */
package net.ixvatro.sqmk.android.lib.messages;

import java.util.Locale;

/** メッセージ文字列クラス */
public final class MessageStrings {
    /** 接続失敗メッセージ */
    public static String connectionFailedMessage;

    /** 不正な戻り値メッセージ */
    public static String invalidReturnMessage;

    /** APIエラーメッセージ */
    public static String apiErrorMessage;

    /** メンテナンスメッセージ */
    public static String maintenanceMessage;

    /** アプリタイトル */
    public static String appTitle;

    /** Informationタイトル */
    public static String informationTitle;

    /** エラータイトル */
    public static String errorTitle;

    /** 閉じるラベル */
    public static String closeLabel;

    /** はいラベル */
    public static String yesLabel;

    /** いいえラベル */
    public static String noLabel;

    /* 初期処理 */
    static {
	/* システムの言語設定に応じて、文字列を切り替える。 */
	final Locale currentLocale = Locale.getDefault();
	// equals compares the whole Locale, not just the language. For example, ja_JP matches, but
	// plain ja, or ja_JP with a script or extension, falls to the English branch. The application
	// title is the same text in both branches.
	if (Locale.JAPAN.equals(currentLocale)) {
	    /* 接続失敗メッセージ */
	    MessageStrings.connectionFailedMessage = "通信に失敗しました";
	    /* 不正な値が返されました */
	    MessageStrings.invalidReturnMessage = "不正な戻り値です";
	    /* APIエラーメッセージ */
	    MessageStrings.apiErrorMessage = "API エラーです";
	    /* メンテナンスメッセージ */
	    MessageStrings.maintenanceMessage = "メンテナンス中です\nしばらくしてからもう一度お試しください";
	    /* タイトル */
	    MessageStrings.appTitle = "EXAMPLE STORE";
	    /* Informationタイトル */
	    MessageStrings.informationTitle = "インフォメーション";
	    /* エラータイトル */
	    MessageStrings.errorTitle = "エラー";
	    /* 閉じる */
	    MessageStrings.closeLabel = "閉じる";
	    /* はい */
	    MessageStrings.yesLabel = "はい";
	    /* いいえ */
	    MessageStrings.noLabel = "いいえ";
	} else {
	    /* 接続失敗メッセージ */
	    MessageStrings.connectionFailedMessage = "Connection failed";
	    /* 不正な値が返されました */
	    MessageStrings.invalidReturnMessage = "Invalid return value";
	    /* APIエラーメッセージ */
	    MessageStrings.apiErrorMessage = "API error";
	    /* メンテナンスメッセージ */
	    MessageStrings.maintenanceMessage = "Under a maintenance.\nAfter a while, please try again.";
	    /* タイトル */
	    MessageStrings.appTitle = "EXAMPLE STORE";
	    /* Informationタイトル */
	    MessageStrings.informationTitle = "Information";
	    /* エラータイトル */
	    MessageStrings.errorTitle = "Error";
	    /* 閉じる */
	    MessageStrings.closeLabel = "Close";
	    /* はい */
	    MessageStrings.yesLabel = "Yes";
	    /* いいえ */
	    MessageStrings.noLabel = "No";
	}
    }

    /** Connection Failed Message */
    public static final String getConnectionFailedMessage() {
	// Reads the field at call time, so it returns whatever was last assigned, including a value
	// written by other code after initialization.
	return MessageStrings.connectionFailedMessage;
    }
}
