package com.a.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

/**
 * インターネットへの接続を制御する。<br>
 * URLConnectionをラップする。
 */
public interface HttpConnection {

    /**
     * ヘッダ情報から、指定している名前に対応している値を返す。
     *
     * @param key HTTPヘッダのフィールド（name）名
     * @return 値
     */
    String getHeaderField(String key);

    /**
     * 接続を開始する。
     *
     * @throws IOException 接続に失敗
     */
    void connect() throws IOException;

    /**
     * リクエスト時のヘッダ情報を設定。
     *
     * @param userAgent HTTPヘッダのフィールド名
     * @param value     値
     */
    void setRequestProperty(String userAgent, String value);

    /**
     * 接続を中断する。
     */
    void disconnect();

    /**
     * 実行するメソッドを設定する。
     *
     * @param method メソッド（"POST"等）
     * @throws ProtocolException 指定したメソッドが存在しない
     */
    void setRequestMethod(String method) throws ProtocolException;

    /**
     * このコネクションの読み取り専用入力ストリームを返す。<br>
     * （レスポンスボディを取得する）
     *
     * @return 入力ストリーム
     * @throws IOException ストリーム取得時エラー
     */
    InputStream getInputStream() throws IOException;

    /**
     * このコネクションの書き込み専用出力ストリームを返す。<br>
     * （リクエストボディを取得する）
     *
     * @return 出力ストリーム
     * @throws IOException ストリーム取得時エラー
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * HTTPヘッダ"content-length"フィールドの値を返す。<br>
     * （レスポンスボディの長さ、単位：バイト）
     *
     * @return 長さ
     */
    long getContentLength();

    /**
     * HTTPヘッダのステータスコードを返す。（200, 404, 500等）
     *
     * @return ステータスコード
     */
    int getResponseCode() throws IOException;

}
